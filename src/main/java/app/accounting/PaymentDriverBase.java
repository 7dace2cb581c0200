package app.accounting;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

import app.daldafen.TerminalEndOfDayCallback;
import app.files2.Message2;
import app.helper.DbUtility;
import app.receipt.Receipt;
import app.settings3.PaymentMethod;
import app.settings4.FunctionTestPaymentMethod;
import payment.driver.ExecutionResult;
import payment.driver.ResultCallback;
import payment.driver.TerminalInfo;

/**
 * Base of the payment drivers. A payment is started with execute; its outcome goes to the listener
 * set with setListener, an end-of-day run reports to endOfDayListener. A driver that does not
 * handle a kind of run reports it as not supported, so the caller is never left waiting.
 */
public abstract class PaymentDriverBase {
    public final int type;
    /**
     * Receives the ExecutionResult of a payment, recovery or function test (a ResultCallback).
     */
    public Object listener;
    /**
     * Receives the result of an end-of-day run (a TerminalEndOfDayCallback).
     */
    public Object endOfDayListener;

    public PaymentDriverBase() {
        this(0);
    }

    public PaymentDriverBase(int type) {
        this.type = type;
    }

    public void setListener(ResultCallback resultCallback) {
        this.listener = resultCallback;
    }

    /**
     * Whether the driver may be used, for example because its licence feature is present.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean requiresExecutor() {
        return false;
    }

    public boolean isExecuting() {
        return false;
    }

    public void execute(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        reportNotSupported();
    }

    public void executeWithReceipt(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        execute(context, configuration, receipt, paymentMethodName);
    }

    public void executeRecovery(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        reportNotSupported();
    }

    public void executeFunctionTest(Context context, String configuration, FunctionTestPaymentMethod receipt, String paymentMethodName) {
        reportNotSupported();
    }

    /**
     * Without a terminal there is nothing to close: the run is reported done with no data.
     */
    public void executeEndOfDay(Context context, PaymentMethod paymentMethod) {
        if (endOfDayListener != null) {
            ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newInfo(), new JSONObject());
        }
    }

    public void shutDown(PaymentMethod paymentMethod) {
    }

    public void onBroadcastReceived() {
    }

    /**
     * The terminal data of a stored transaction; null when the driver keeps none.
     */
    public TerminalInfo getTransactionData(String transactionDataJSON) {
        return null;
    }

    /**
     * The transaction data for the printout; empty when the driver keeps none.
     */
    public String getPrintableText(String transactionDataJSON) {
        return "";
    }

    /**
     * The end-of-day result for the closing printout; empty when the driver has none.
     */
    public String getPrintableEodText(JSONObject resultJSON) {
        return "";
    }

    private void reportNotSupported() {
        deliver(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_actionNotSupported), null);
    }

    /** Hands the outcome of a run to the listener, if one is set. */
    protected final void deliver(int resultCode, String message, JSONObject data) {
        ExecutionResult result = new ExecutionResult();
        result.resultCode = resultCode;
        result.resultMessage = message;
        result.resultData = data;
        if (listener != null) {
            ((ResultCallback) listener).deliverResult(result);
        }
    }
}
