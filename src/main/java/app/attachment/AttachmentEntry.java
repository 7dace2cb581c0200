/*
 * Pairs one bitmap with the attachment document it was rendered from.
 */
package app.attachment;

import android.graphics.Bitmap;

import app.cashbox.data.Document2;

public final class AttachmentEntry {

    public Bitmap bitmap;

    public Document2 attachment;
}
