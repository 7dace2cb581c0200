/*
 * Wraps an androidx ContentInfoCompat.Builder made from the clip and source when the object is
 * created. setLinkUri and setExtras pass straight to that builder and build returns its result, so
 * the setters take effect only if called before build.
 */
package viewcompat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/**
 * The content builder from API 31, given the clip and its source when made.
 */
public final class ContentInfoBuilderApi31 implements ContentInfoBuilder {
    private final ContentInfoCompat.Builder builder;

    public ContentInfoBuilderApi31(ClipData clip, int source) {
        this.builder = new ContentInfoCompat.Builder(clip, source);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        builder.setExtras(extras);
    }

    @Override
    public ContentInfoCompat build() {
        return builder.build();
    }
}
