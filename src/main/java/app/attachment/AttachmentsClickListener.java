/*
 * Routes a button click to an AttachmentsDialog action, chosen by the code given at construction.
 * Code 0 finishes the dialog and 1 hides the preview. Any other value shows the dialog's image
 * selection dialog under a fixed fragment tag. One class serves several buttons, each created with
 * its own code.
 */
package app.attachment;

import android.view.View;

import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;

public final class AttachmentsClickListener implements View.OnClickListener {
    public final int action;
    public final AttachmentsDialog dialog;

    public AttachmentsClickListener(AttachmentsDialog attachmentsDialog, int i) {
        this.action = i;
        this.dialog = attachmentsDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        AttachmentsDialog attachmentsDialog = this.dialog;
        switch (i) {
            case 0:
                int flags = AttachmentsDialog.DEFAULT_FLAGS;
                attachmentsDialog.finish();
                break;
            case 1:
                int flags2 = AttachmentsDialog.DEFAULT_FLAGS;
                attachmentsDialog.setPreviewVisible(false);
                break;
            default:
                attachmentsDialog.imageSelectionDialog.N(attachmentsDialog.getSupportFragmentManager(), "AttachmentsDialog.ImageSelectionDialog.Attachment");
                break;
        }
    }
}
