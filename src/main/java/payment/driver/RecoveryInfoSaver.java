/*
 * Reads the receipt and payment method from the given activity, logs the obtained request id, and
 * replaces the receipt's payment transaction data with a JSON record built from them and the
 * current user. Pending tasks are then run.
 */
package payment.driver;

import app.dispatch.JobRequest;
import app.group.User;
import app.log.AppLogger;
import app.payment.SuccessHandler;
import app.receipt.Receipt;
import app.settings3.PendingTask;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;

import org.json.JSONObject;

// Called once the Softpay payment request is obtained: stores its request id on the receipt as the
// recovery record that PaymentDriverSoftpay.executeRecovery reads back, so a payment cut off by an
// app crash can be recovered.
public final class RecoveryInfoSaver implements SuccessHandler
{
    public final SoftpayPaymentActivity activity;

    public RecoveryInfoSaver(SoftpayPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleSuccess(JobRequest jobRequest) {
        SoftpayPaymentActivity activity = this.activity;
        try {
            Receipt receipt = activity.receipt;
            AppLogger.warn("SoftpayPaymentActivity.saveRecoveryInformation: request obtained with requestID: " + jobRequest.requestId);
            // With no receipt, only the log line above is written and nothing is stored.
            if (receipt == null) {
                return;
            }
            JSONObject jSONObject = new JSONObject();
            AppUtils.putBoolean(jSONObject, "recoveryAvailable", true);
            AppUtils.putString(jSONObject, "paymentMethod", activity.paymentMethod);
            // The driver is stored by its enum constant name, not its display name.
            AppUtils.putString(jSONObject, "paymentDriver", PaymentProvider.SOFTPAY.name());
            AppUtils.putString(jSONObject, "transactionID", jobRequest.requestId);
            AppUtils.putLong(jSONObject, "userID", User.currentUser().userId);
            // A new record starts with no recovery attempts.
            jSONObject.put("recoveryCount", 0);
            jSONObject.put("amountGiven", receipt.getAmountGiven());
            jSONObject.put("amountTip", receipt.getAmountTip());
            jSONObject.put("amountChange", receipt.getAmountChange());
            AppUtils.putString(jSONObject, "transactionType", "payment");
            // This overwrites any transaction data the receipt already held.
            receipt.setPaymentTransactionData(jSONObject.toString());
            // Pending tasks run only once the record is stored.
            PendingTask.runAllPending();
        } catch (Exception e) {
            // Every failure, including a JSONException from put, is logged and swallowed, so the
            // receipt can be left without a record.
            AppLogger.warnException("SoftpayPaymentActivity.saveRecoveryInformation failed with ", e);
        }
    }
}
