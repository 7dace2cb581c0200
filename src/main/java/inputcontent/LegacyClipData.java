package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Content committed from a keyboard on API levels below 25, where InputContentInfo is not
 * available: the content URI, its description and an optional link URI.
 */
public final class LegacyClipData {
    public final int kind;
    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;

    public LegacyClipData(int kind, Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = kind;
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
    }
}
