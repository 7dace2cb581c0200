/*
 * Collects the clip, source, flags, link URI and extras in public fields, which callers set
 * directly or through the setters. A ContentInfoCompat.Builder is made from them only at build.
 */
package viewcompat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/**
 * The content builder below API 31: clip and source are set on its fields.
 */
public final class ContentInfoBuilderLegacy implements ContentInfoBuilder {
    public ClipData clip;
    public int source;
    public int flags;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentInfoCompat build() {
        // The fields are read at build time, so a change made after one build shows in the next;
        // flags stays 0 unless a caller sets it.
        return new ContentInfoCompat.Builder(clip, source)
                .setFlags(flags)
                .setLinkUri(linkUri)
                .setExtras(extras)
                .build();
    }
}
