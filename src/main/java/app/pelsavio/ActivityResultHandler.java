/*
 * Routes an activity result to one of three actions picked by kind, with target and payload cast
 * to the types that kind expects. Kind 0 hands a layout string to an editor display when the first
 * int is 50. Kind 1 and any other kind serve a SPOS payment driver: they log the result, then
 * either continue the payment or fail with the intent's "ERROR" extra.
 */
package app.pelsavio;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;

import app.log.AppLogger;
import app.model.tse.ActivityResultListener;
import app.receipt.Receipt;
import payment.driver.SposPaymentDriver;

public final class ActivityResultHandler implements ActivityResultListener {
    public final int kind;
    /**
     * Target and payload are held as Object. Kind 0 expects a CustomerStatistics and a String,
     * kind 1 a SposPaymentDriver and a Context, and other kinds a SposPaymentDriver and a Receipt;
     * a mismatch throws ClassCastException in onActivityResult.
     */
    public final Object target;
    public final Object payload;

    public ActivityResultHandler(Object object, Object string, int i) {
        this.kind = i;
        this.target = object;
        this.payload = string;
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        switch (this.kind) {
            case 0:
                CustomerStatistics rGUClientActivity = (CustomerStatistics) this.target;
                String string = (String) this.payload;
                // Only the value 50 applies the string; any other value leaves the target
                // untouched.
                if (i == 50) {
                    PelsaVioEditorActivity pelsaVioEditorActivity = (PelsaVioEditorActivity) rGUClientActivity.statsById;
                    pelsaVioEditorActivity.displayView.setLayoutData(string);
                    return;
                }
                rGUClientActivity.getClass();
                return;
            case 1:
                SposPaymentDriver paymentDriverSPOS = (SposPaymentDriver) this.target;
                Context context = (Context) this.payload;
                paymentDriverSPOS.getClass();
                AppLogger.warn("PaymentDriverSPOS.execute.switchConnect onActivityResult:" + i2 + ":::" + intent);
                // -1 is Activity.RESULT_OK. On success the driver runs paymentRecovery with the
                // stored context; otherwise it finishes with the error text from the intent.
                if (i2 == -1) {
                    paymentDriverSPOS.paymentRecovery(context);
                    return;
                }
                paymentDriverSPOS.finishWithErrorCode(intent.getStringExtra("ERROR"));
                return;
            default:
                SposPaymentDriver paymentDriverSPOS2 = (SposPaymentDriver) this.target;
                Receipt receipt = (Receipt) this.payload;
                AppLogger.warn("PaymentDriverSPOS.execute.switchConnect onActivityResult:" + i2 + ":::" + intent);
                // On success the transaction starts for the stored receipt, using the driver's own
                // activity and mode.
                if (i2 == -1) {
                    paymentDriverSPOS2.startTransaction(paymentDriverSPOS2.activity, receipt, paymentDriverSPOS2.mode);
                    return;
                }
                paymentDriverSPOS2.finishWithErrorCode(intent.getStringExtra("ERROR"));
                return;
        }
    }
}
