/*
 * Handles the outcome of reading back the state of a payment whose result was lost. A successful
 * read with a response closes the payment activity with success and a JSON receipt. A null
 * response closes it as aborted. A failed read closes it with the error details and a lost-state
 * message naming the terminal id.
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
import eu.elnerex.mapi.opi.ch.a_2;

// Handles the result of reading the state of a lost Softpay transaction.
public final class RecoveryCallback implements DispatchAction
{
    public final SoftpayPaymentActivity activity;
    public final String terminalId;
    public final String transactionId;

    public RecoveryCallback(SoftpayPaymentActivity activity, String terminalId, String transactionId) {
        this.activity = activity;
        this.terminalId = terminalId;
        this.transactionId = transactionId;
    }

    @Override
    public void onSuccess(Object result) {
        // A result of another type throws ClassCastException before the null check is reached.
        RefundResponse paymentResponse = (RefundResponse)result;
        AppLogger.warn("SoftpayPaymentActivity.executeRecovery: successfully read transaction state.");
        SoftpayPaymentActivity activity = this.activity;
        // A successful read that returns no response is reported as aborted rather than as
        // success.
        if (paymentResponse == null) {
            activity.finishWithError(activity.getString(R.string.txt_payment_result_aborted));
        } else {
            SoftpayPaymentActivity.finishWithSuccess(activity, activity.getString(R.string.txt_payment_result_success),
                SoftpayPaymentActivity.buildJsonReceipt(activity, paymentResponse, transactionId).toString());
        }
    }

    @Override
    public void onFailure(AbstractDispatcher unused, JobRequest request, ActionResult resultObj) {
        String errorDetails = "";
        SoftpayPaymentActivity activity = this.activity;
        try {
            errorDetails = SoftpayPaymentActivity.getErrorMessage(activity, resultObj.getCode());
            AppLogger.warn("SoftpayPaymentActivity.executeRecovery: the result transaction activity result was not successful. Failure: "
                + resultObj.getCode() + " " + resultObj + " " + resultObj.getMessage() + " " + resultObj.getSubCode() + " "
                + (request == null ? "" : request.toString()));
        } catch(Exception e) {
            AppLogger.wtfException("SoftpayPaymentActivity.executeRecovery: failed with ", e);
        } finally {
            // Runs even when getErrorMessage throws, so the lost-state text is always included,
            // though errorDetails may then be empty. The text's "$1" placeholder is replaced by
            // terminalId; for example, a terminal id of T1 appears as T1 in the message.
            String msg = a_2.j("(", errorDetails, " ").append(
                activity.getString(R.string.txt_payment_pinonglas_transaction_state_lost_without_terminal_id).replace("$1", terminalId)).append(")").toString();
            activity.finishWithError(msg);
        }
    }
}
