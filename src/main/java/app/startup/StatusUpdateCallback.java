/*
 * A consumer with two roles chosen by kind. Kind 0 applies start-up ProgressUpdate values to the
 * start activity's progress bar and text. Any other kind turns a PaymentState into a message on
 * the payment driver's progress dialog. The target's type must match the kind, because each branch
 * casts it without checking.
 */
package app.startup;

import android.app.Dialog;

import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.pepperm.cashbox.demo.R;

import app.async.Consumer2;
import app.misc.TaggedAdapter;
import payment.driver.HobexPaymentDriver;
import payment.driver.PaymentState;

import java.lang.ref.WeakReference;

public final class StatusUpdateCallback implements Consumer2 {

    public final int kind;

    public final Object target;

    public StatusUpdateCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        int i = this.kind;
        Object source = this.target;
        switch (i) {
            case 0:
                // For kind 0 the target is a TaggedAdapter whose own target is a WeakReference to
                // the activity. A collected or finishing activity makes the update a no-op.
                TaggedAdapter taggedAdapter = (TaggedAdapter) source;
                ProgressUpdate update = (ProgressUpdate) value;
                int progress = update.progress;
                String message = update.message;
                ApplicationStartActivity applicationStartActivity = (ApplicationStartActivity) ((WeakReference) taggedAdapter.target).get();
                if (applicationStartActivity != null && !applicationStartActivity.isFinishing()) {
                    // Clamps the progress to 0 through 100. Example: -5 shows 0 and 120 shows 100.
                    int min = Math.min(Math.max(progress, 0), 100);
                    applicationStartActivity.progressBar.setProgress(min);
                    applicationStartActivity.progressTextView.setText(message);
                    return;
                }
                return;
            default:
                HobexPaymentDriver hobexPaymentDriver = (HobexPaymentDriver) source;
                PaymentState state = (PaymentState) value;
                Dialog progressDialog = hobexPaymentDriver.progressDialog;
                // A message is set only while the driver's progress dialog exists and is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Maps the state by ordinal: 0 shows checking driver settings, 1 transmitting,
                    // 2 and 3 both the aborted text, and any higher ordinal a fixed "Unknown
                    // Status". Reordering the PaymentState constants changes this mapping.
                    int ordinal = state.ordinal();
                    if (ordinal == 0) {
                        hobexPaymentDriver.progressDialog.setMessageText(R.string.txt_paymentMethodDriver_hobex_checking_driver_settings);
                        return;
                    } else if (ordinal == 1) {
                        hobexPaymentDriver.progressDialog.setMessageText(R.string.txt_transmitting);
                        return;
                    } else if (ordinal == 2) {
                        hobexPaymentDriver.progressDialog.setMessageText(R.string.txt_payment_result_aborted);
                        return;
                    } else if (ordinal != 3) {
                        hobexPaymentDriver.progressDialog.setMessageText("Unknown Status");
                        return;
                    } else {
                        hobexPaymentDriver.progressDialog.setMessageText(R.string.txt_payment_result_aborted);
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
