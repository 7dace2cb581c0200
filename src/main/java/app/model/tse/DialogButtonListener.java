/*
 * Click listener shared by the AlertDialog's three buttons; mode picks the result code stored
 * before the dialog is dismissed.
 */
package app.model.tse;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int mode;

    public DialogButtonListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                // Result is set before dismiss, so anything reacting to the dismissal already sees
                // it.
                this.dialog.result = 1;
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.result = 3;
                this.dialog.dismiss();
                return;
            // Every mode other than 0 and 1 counts as the negative button.
            default:
                this.dialog.result = 4;
                this.dialog.dismiss();
                return;
        }
    }
}
