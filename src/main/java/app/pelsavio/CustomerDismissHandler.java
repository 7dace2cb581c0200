/*
 * Handles the closing of a customer-number input dialog. Unless the dialog ended with result 4, it
 * stores the typed text on the activity as the pending customer number and shows a short warning
 * toast when the number resolved from the customer and that text still contains a "*". It then
 * opens receipt selection for the customer.
 */
package app.pelsavio;

import android.content.DialogInterface;

import app.customer.Customer;
import app.model.tse.AlertDialog;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.pepperm.cashbox.demo.R;

public final class CustomerDismissHandler implements DialogInterface.OnDismissListener {
    public final PelsaVioActivity activity;
    public final AlertDialog dialog;
    public final Customer customer;
    /**
     * Passed unchanged to openReceiptsSelection when the dialog closes.
     */
    public final boolean refresh;

    public CustomerDismissHandler(PelsaVioActivity activity, AlertDialog dialog, Customer customer, boolean refresh) {
        this.activity = activity;
        this.dialog = dialog;
        this.customer = customer;
        this.refresh = refresh;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Result 4 skips everything, so the pending number and the receipt selection stay
        // untouched.
        if (this.dialog.result != 4) {
            this.activity.pendingCustomerNumber = this.dialog.getInputText();
            String resolvedCustomerNumber = PelsaVioActivity.resolveCustomerNumber(this.customer, this.activity.pendingCustomerNumber);
            if (resolvedCustomerNumber.contains("*")) {
                // In the message template, $1 becomes the typed text and $2 the customer's own
                // number. The toast does not stop the receipt selection below.
                AppUtils.showToastShort(this.activity, this.activity.getString(R.string.txt_customerNumberIsWildcardError).replace("$1", this.dialog.getInputText()).replace("$2", this.customer.customerNumber));
            }
            this.activity.openReceiptsSelection(this.customer, this.refresh);
        }
    }
}
