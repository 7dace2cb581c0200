/*
 * Handles the two buttons of a ReceiptDisplayInvoiceActivity. Action 0 closes the activity, and
 * any other value runs the activity's invoice command.
 */
package app.cashbox.ui;

import android.view.View;

import app.cashbox.dialog.ReceiptCommand;

import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;

public final class ReceiptDisplayClickListener implements View.OnClickListener {
    public final int action;
    public final ReceiptDisplayInvoiceActivity activity;

    public ReceiptDisplayClickListener(ReceiptDisplayInvoiceActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        ReceiptDisplayInvoiceActivity activity = this.activity;
        switch (action) {
            case 0:
                int resultNone = ReceiptDisplayInvoiceActivity.RESULT_NONE;
                activity.finish();
                break;
            default:
                ReceiptCommand invoiceController = activity.invoiceController;
                // The command runs only when getAvailability returns 0, and it receives a null
                // argument. Any other availability makes the click do nothing.
                if (invoiceController.getAvailability() == 0) {
                    invoiceController.executeWithArg(null);
                }
                break;
        }
    }
}
