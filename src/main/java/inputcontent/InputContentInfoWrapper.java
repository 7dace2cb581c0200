/*
 * Creates one platform InputContentInfo from the content URI, its description and the optional
 * link URI; every getter reads from that single instance, and requestPermission passes through to
 * it.
 */
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/** Content an input method commits, held in the platform's InputContentInfo (API 25 and up). */
public final class InputContentInfoWrapper {

    public final InputContentInfo info;

    public InputContentInfoWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }

    /**
     * Typed as Object, so a caller can hold the result without naming InputContentInfo.
     */
    public final Object getInputContentInfo() {
        return info;
    }

    public final Uri getContentUri() {
        return info.getContentUri();
    }

    public final ClipDescription getDescription() {
        return info.getDescription();
    }

    public final Uri getLinkUri() {
        return info.getLinkUri();
    }

    public final void requestPermission() {
        info.requestPermission();
    }
}
