/*
 * On the positive button, takes the number from the dialog stored at construction as the split
 * party count, disables the split amount button and continues with confirmSplitStep. Other buttons
 * do nothing here.
 */
package app.cashbox.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.main.MainActivity;

import app.model.tse.NumberPickerDialog;

public final class StartingCashClickListener implements DialogInterface.OnClickListener {
    public final NumberPickerDialog dialog;
    public final MainActivity activity;

    public StartingCashClickListener(MainActivity activity, NumberPickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.splitAmountButton.setEnabled(false);
            // Both split party fields start from the same picked value.
            activity.totalSplitParties = this.dialog.getValue();
            activity.splitParties = this.dialog.getValue();
            activity.confirmSplitStep();
        }
    }
}
