/*
 * Forwards a button click to NumberPickerDialog.notifyButtonClicked. Kind 0, used for the close
 * button, reports -2; every other kind, such as the OK button's 1, reports -1.
 */
package app.model.tse;

import android.view.View;

public final class DialogButtonListener2 implements View.OnClickListener {
    public final int kind;
    public final NumberPickerDialog dialog;

    public DialogButtonListener2(NumberPickerDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                dialog.notifyButtonClicked(-2);
                break;
            default:
                dialog.notifyButtonClicked(-1);
                break;
        }

    }
}
