package app.cashbox.dialog;

import app.async.Consumer2;
import app.model.tse.AlertDialog;

/**
 * Shows a task's progress (a percentage) in its wait dialog. Mode 0 serves a task's progress
 * callback, mode 1 a task listener; both take the same values.
 */
public final class DialogValueSetter implements Consumer2 {

    public final AlertDialog dialog;
    public final int mode;

    public DialogValueSetter(AlertDialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void accept(Object value) {
        if (value instanceof Number) {
            dialog.setProgress(((Number) value).intValue());
        }
    }
}
