/*
 * Click handler for the two buttons of a MultiModeDialog that carries a Receipt as its payload.
 * Action 0 sets the receipt's tax mode to 1, any other action sets it to 2, and both then release
 * the payload and close the dialog.
 */
package app.cashbox.ui;

import android.view.View;

import app.notification.MultiModeDialog;
import app.receipt.Receipt;

public final class DialogButtonListener implements android.view.View.OnClickListener {
    public final int action;
    public final MultiModeDialog dialog;

    public DialogButtonListener(MultiModeDialog multiModeDialog, int i) {
        this.action = i;
        this.dialog = multiModeDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        MultiModeDialog multiModeDialog = this.dialog;
        switch (i) {
            case 0:
                Receipt receipt = (Receipt) multiModeDialog.payload;
                if (receipt != null) {
                    receipt.setTaxMode(1);
                }
                // Clearing the payload before dismissing means the dialog no longer references the
                // receipt; a null payload only skips the tax change.
                multiModeDialog.payload = null;
                multiModeDialog.dismiss();
                break;
            default:
                Receipt receipt2 = (Receipt) multiModeDialog.payload;
                if (receipt2 != null) {
                    receipt2.setTaxMode(2);
                }
                multiModeDialog.payload = null;
                multiModeDialog.dismiss();
                break;
        }
    }
}
