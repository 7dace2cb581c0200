package payment.driver;

import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;
import app.dispatch2.DispatchAction;
import app.log.AppLogger;
import app.payment.ExtendedResultType;
import app.receipt.layout.Money2;
import billing.RefundResponse;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import com.pepperm.cashbox.demo.R;

// Handles the result of a Softpay refund; the amount is the (negative) money refunded.
public final class SoftpayRefundCallback implements DispatchAction, ExtendedResultType
{
    public final SoftpayPaymentActivity activity;
    public final Money2 amount;
    public final String merchantName;

    public SoftpayRefundCallback(SoftpayPaymentActivity activity, Money2 amount, String merchantName) {
        this.activity = activity;
        this.amount = amount;
        this.merchantName = merchantName;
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
        RefundResponse refundResponse = (RefundResponse) result;
        AppLogger.warn("SoftpayPaymentActivity.executeRefund: refund successful");
        SoftpayPaymentActivity activity = this.activity;
        SoftpayPaymentActivity.finishWithSuccess(activity, activity.getString(R.string.txt_payment_result_success),
            SoftpayPaymentActivity.buildJsonReceipt(activity, refundResponse, merchantName).toString());
    }

    @Override
    public void onFailure(AbstractDispatcher unused, JobRequest request, ActionResult resultObj) {
        String errorDetails = "";
        try {
            errorDetails = SoftpayPaymentActivity.getErrorMessage(activity, resultObj.getCode());
            AppLogger.warn("SoftpayPaymentActivity.executeRefund: the result transaction activity result was not successful. Failure: "
                + resultObj.getCode() + " " + resultObj + " " + resultObj.getMessage() + " " + resultObj.getSubCode() + " "
                + (amount == null ? "" : String.valueOf(amount)));
        } catch (Exception e) {
            AppLogger.wtfException("SoftpayPaymentActivity.executeRefund: failed with ", e);
        } finally {
            activity.finishWithError("(" + errorDetails + ")");
        }
    }
}
