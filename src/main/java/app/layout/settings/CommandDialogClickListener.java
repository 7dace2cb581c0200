/*
 * Handles clicks on an edit dialog's buttons. Action 0 closes the dialog. Any other action saves
 * the Command2 held in the dialog's valueOrPrintSwitch field and then closes the dialog.
 */
package app.layout.settings;

import android.view.View;

import app.cashbox.dialog.Command2;
import app.dialogs2.EditDialog;

public final class CommandDialogClickListener implements View.OnClickListener {

    public final int action;

    public final EditDialog dialog;

    public CommandDialogClickListener(EditDialog editDialog, int i) {
        this.action = i;
        this.dialog = editDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                // If the dialog holds no command, nothing is saved and the dialog stays open.
                Command2 command2 = (Command2) this.dialog.valueOrPrintSwitch;
                if (command2 != null) {
                    command2.save();
                    this.dialog.dismiss();
                    return;
                }
                return;
        }
    }
}
