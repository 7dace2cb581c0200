/*
 * Dispatches button clicks of a PaymentMethodEditDialog by mode. Mode 0 runs the payment driver's
 * function test, 1 saves the config, 2 opens a RuleEditDialog and 3 confirms. Modes 4, 5 and any
 * other value set the status to ACTIVE, INACTIVE or INVISIBLE. Most modes first call
 * saveConfigToPaymentMethod, so the dialog's current input reaches the shared paymentMethod before
 * it is used. The status modes then call loadFromPaymentMethod to refresh the dialog from that
 * object.
 */
package app.settings4;

import app.accounting.PaymentDriverBase;
import app.async.ItemStatus;
import app.log.AppLogger;
import app.products.view.RuleEditDialog;
import app.settings3.PaymentMethod;

public final class PaymentMethodClickListener implements android.view.View.OnClickListener {
    public final PaymentMethodEditDialog fragment;
    // Selects which button of the payment method dialog this listener serves.
    public final int mode;

    public PaymentMethodClickListener(PaymentMethodEditDialog fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.mode) {
            case 0:
                PaymentMethodEditDialog fragment = this.fragment;
                AppLogger.warn("PaymentMethodEditDialog.doFunctionTest");
                // Saving first makes the driver test the settings typed in the dialog, not the
                // previously stored ones.
                fragment.saveConfigToPaymentMethod();
                // The test receipt is built from -1, 0, empty strings and a null DateTime, and
                // reports an amount given of 2.0.
                FunctionTestPaymentMethod functionTestPaymentMethod = new FunctionTestPaymentMethod(-1L, 0, "", 0L, "", -1L, null, "");
                PaymentMethod paymentMethod = fragment.paymentMethod;
                String label = paymentMethod.getLabel();
                PaymentDriverBase paymentDriverBase = paymentMethod.getType().driver;
                // The result listener is attached before the test starts, so results from
                // executeFunctionTest reach a PaymentResultHandler bound to this dialog.
                paymentDriverBase.setListener(new PaymentResultHandler(fragment));
                paymentDriverBase.executeFunctionTest(fragment.getContext(), paymentMethod.getDescription3(), functionTestPaymentMethod, label);
                return;
            case 1:
                PaymentMethodEditDialog fragment2 = this.fragment;
                fragment2.saveConfigToPaymentMethod();
                fragment2.paymentMethod.getType().driver.getClass();
                fragment2.getContext();
                return;
            case 2:
                PaymentMethodEditDialog fragment3 = this.fragment;
                new RuleEditDialog(fragment3.getContext(), fragment3.paymentMethod).show();
                return;
            case 3:
                this.fragment.confirm();
                return;
            case 4:
                PaymentMethodEditDialog fragment4 = this.fragment;
                fragment4.saveConfigToPaymentMethod();
                // The status is set only after the dialog's fields are saved into the object, so
                // the reload that follows keeps those edits.
                fragment4.paymentMethod.status = ItemStatus.ACTIVE;
                fragment4.loadFromPaymentMethod();
                return;
            case 5:
                PaymentMethodEditDialog fragment5 = this.fragment;
                fragment5.saveConfigToPaymentMethod();
                fragment5.paymentMethod.status = ItemStatus.INACTIVE;
                fragment5.loadFromPaymentMethod();
                return;
            // Any mode outside 0 to 5 ends here and marks the payment method INVISIBLE.
            default:
                PaymentMethodEditDialog fragment6 = this.fragment;
                fragment6.saveConfigToPaymentMethod();
                fragment6.paymentMethod.status = ItemStatus.INVISIBLE;
                fragment6.loadFromPaymentMethod();
                return;
        }
    }
}
