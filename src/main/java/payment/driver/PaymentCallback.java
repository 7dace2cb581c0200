/*
 * Handles the outcome of a payment request sent through the dispatcher. Success closes the payment
 * activity with a success text and a JSON receipt. A failure with code 400 or 110 gets a single
 * recovery attempt, guarded by the activity's resultSent flag: the current shared client is
 * drained, a new client is created for the same transaction, and the transaction is started again.
 * Every other failure, and a repeated 400 or 110, closes the activity with the error text in
 * parentheses.
 */
package payment.driver;

import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.ByteList;
import app.dispatch.ClientManager;
import app.dispatch.JobRequest;
import app.dispatch.PaymentClient;
import app.dispatch2.DispatchAction;
import logging.ExceptionLogger;
import app.log.AppLogger;
import app.payment.ExtendedResultType;
import app.receipt.layout.Money2;
import billing.RefundResponse;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import com.pepperm.cashbox.demo.R;

// Handles the result of a Softpay payment; retries once with a fresh client when the Softpay app is not reachable.
public final class PaymentCallback implements DispatchAction, ExtendedResultType
{
    public final SoftpayPaymentActivity activity;
    /**
     * The amount of the payment; TransactionHandler hands it to the request validator.
     */
    public final Money2 amount;
    public final String transactionId;

    public PaymentCallback(SoftpayPaymentActivity activity, Money2 amount, String transactionId) {
        this.activity = activity;
        this.amount = amount;
        this.transactionId = transactionId;
    }

    /**
     * The dispatcher hands a successful outcome in here.
     */
    @Override
    public void handleError(Object result) {
        onSuccess(result);
    }

    @Override
    public void onSuccess(Object result) {
        RefundResponse paymentResponse = (RefundResponse)result;
        AppLogger.warn("SoftpayPaymentActivity.executePayment: successfully payed");
        SoftpayPaymentActivity activity = this.activity;
        SoftpayPaymentActivity.finishWithSuccess(activity, activity.getString(R.string.txt_payment_result_success),
            SoftpayPaymentActivity.buildJsonReceipt(activity, paymentResponse, transactionId).toString());
    }

    @Override
    public void onFailure(AbstractDispatcher unused, JobRequest request, ActionResult resultObj) {
        String errorDetails = "";
        SoftpayPaymentActivity activity = this.activity;
        // Only codes 400 and 110 lead to the recovery attempt, and only while resultSent is false;
        // after that they fall through to the normal error path.
        if (resultObj.getCode() == 400 || resultObj.getCode() == 110) {
            if (!activity.resultSent) {
                AppLogger.warn("SoftpayPaymentActivity.executePayment: failed because app isn't installed. This could be due to installing/uninstalling the softpay sandbox app > try to get the client again");
                // Set before retrying, so a second 400 or 110 from the retried transaction ends
                // with an error instead of starting yet another retry.
                activity.resultSent = true;
                PaymentClient client;
                // The shared client is read under ByteList.lock. A client for which
                // isReleased(true) holds is dropped, so no session is drained on it.
                synchronized (ByteList.lock) {
                    client = ByteList.client;
                    if (ByteList.isReleased(true)) {
                        client = null;
                    }
                }
                if (client != null) {
                    ClientManager session = client.getSession();
                    if (session != null) {
                        session.drainClients(63);
                    }
                }
                // The new client is created before executeTransaction, and the method then
                // returns, so the activity is not finished while the retry runs.
                activity.createClient(transactionId);
                activity.executeTransaction();
                return;
            }
        }
        try {
            errorDetails = SoftpayPaymentActivity.getErrorMessage(activity, resultObj.getCode());
            AppLogger.warn("SoftpayPaymentActivity.executePayment: the result transaction activity result was not successful. Failure: "
                + resultObj.getCode() + " " + resultObj + " " + resultObj.getMessage() + " " + resultObj.getSubCode() + " "
                + (request == null ? "" : ByteList.describe(request, false)));
        } catch(Exception e) {
            AppLogger.wtfException("SoftpayPaymentActivity.executePayment: failed with ", e);
        } finally {
            // Runs even when building the error text throws; errorDetails then stays empty inside
            // the parentheses.
            activity.finishWithError(ExceptionLogger.enclose("(", errorDetails, ")"));
        }
    }
}
