/*
 * Confirms the amount picked in a split-payment number dialog. On the positive button, the picked
 * value is checked against the gross sum of the receipt in the split view. If the value is larger,
 * the dialog stays open with a warning and the picker is reset to that sum. Otherwise positions
 * worth the picked amount are moved to the destination receipt, both receipt views refresh and the
 * dialog closes. Any other button only closes it.
 */
package app.cashbox.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.group.User;
import app.model.tse.NumberPickerDialog;
import app.receipt.Receipt;
import app.receipt.position.ReceiptPositionProcedures;
import app.files2.Utility;

public final class SplitPaymentClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public SplitPaymentClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final NumberPickerDialog numberPickerDialog = (NumberPickerDialog) dialog;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            double oldSum = numberPickerDialog.getValue();
            double newSum = activity.receiptSplitView.getReceipt().getAmountSumGross();
            // For example, picking 50 when the receipt totals 40 keeps the dialog open with the
            // value set to 40, while picking 40 or less moves positions.
            if (Utility.compareDoubles(newSum, oldSum) < 0) {
                numberPickerDialog.setMessage(numberPickerDialog.getContext().getText(R.string.txt_warnSplitAmountTooHigh));
                // Updates the dialog's value field and also the visible picker when one exists.
                Double value = numberPickerDialog.value = newSum;
                NumberPickerWithLabel numberPicker = numberPickerDialog.numberPicker;
                if (numberPicker != null) {
                    numberPicker.setNullableValue(value, true);
                }
            } else {
                Receipt originReceipt = activity.receiptSplitView.getReceipt();
                Receipt destinationReceipt = activity.receiptView.getDestinationReceipt(originReceipt);

                ReceiptPositionProcedures.moveReceiptPositionsInternal(activity, User.currentUser(), originReceipt, destinationReceipt, oldSum, -1.0);

                activity.receiptSplitView.refresh();
                activity.receiptView.refresh();
                numberPickerDialog.dismiss();
            }
        } else {
            numberPickerDialog.dismiss();
        }
    }
}
