/*
 * Reacts to the outcome of a cancel request sent through the dispatcher. On success it closes the
 * payment activity with a success text and a JSON receipt built from the response and the
 * transaction id. On failure it either switches the activity to a refund of the same transaction,
 * or it closes the activity with an error. The refund path reuses the start time, transaction id
 * and terminal id captured when the callback was built, and it leaves finishing the activity to
 * the refund flow.
 */
package payment.driver;

import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;
import app.dispatch2.DispatchAction;
import app.log.AppLogger;
import billing.RefundResponse;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import com.pepperm.cashbox.demo.R;

// Handles the result of a Softpay cancel request; falls back to a refund when configured.
public final class CancelResultCallback implements DispatchAction
{
    public final SoftpayPaymentActivity activity;
    public final String requestId;
    public final String transactionId;
    public final String terminalId;
    /**
     * Start time of the original request, passed unchanged to executeRefund on the fallback path.
     */
    public final long startTime;

    public CancelResultCallback(SoftpayPaymentActivity activity, String requestId, String transactionId, String terminalId, long startTime) {
        this.activity = activity;
        this.requestId = requestId;
        this.transactionId = transactionId;
        this.terminalId = terminalId;
        this.startTime = startTime;
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a RefundResponse; any other type throws ClassCastException before the
        // activity is finished.
        RefundResponse paymentResponse = (RefundResponse)result;
        AppLogger.warn("SoftpayPaymentActivity.executeCancel: success!");
        SoftpayPaymentActivity activity = this.activity;
        SoftpayPaymentActivity.finishWithSuccess(activity, activity.getString(R.string.txt_payment_result_success),
            SoftpayPaymentActivity.buildJsonReceipt(activity, paymentResponse, transactionId).toString());
    }

    @Override
    public void onFailure(AbstractDispatcher unused, JobRequest request, ActionResult resultObj) {
        String errorDetails = "";
        int resultCode = resultObj.getCode();

        // With refundAfterCancel set, the activity is not finished here, and the transaction type
        // is set to "refund" before executeRefund starts.
        if (activity.refundAfterCancel) {
            AppLogger.warn("SoftpayPaymentActivity.executeCancel: Cancel failed with code: " + resultCode + ". Try refund instead.");
            activity.transactionType = "refund";
            activity.executeRefund(startTime, transactionId, terminalId);
        } else {
            try {
                errorDetails = SoftpayPaymentActivity.getErrorMessage(activity, resultCode);
                AppLogger.warn("SoftpayPaymentActivity.executeCancel: the result transaction activity result was not successful. Failure: "
                    + resultObj.getCode() + " " + resultObj + " " + resultObj.getMessage() + " " + resultObj.getSubCode() + " "
                    + (request == null ? "" : request.toString()));
            } catch(Exception e) {
                AppLogger.wtfException("SoftpayPaymentActivity.executeRefund: failed with ", e);
            } finally {
                // Runs even when getErrorMessage throws. In that case errorDetails is still empty
                // and the activity ends with the message "()".
                activity.finishWithError("(" + errorDetails + ")");
            }
        }
    }
}
