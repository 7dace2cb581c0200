package payment.driver;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.accounting.PaymentDriverBase;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentResult;

/**
 * Stand-in for the ePay terminal driver of GarnoMex: it keeps the state its payment delegate
 * works with and hands every outcome to the listener, but talks to no terminal. A refund cannot
 * be started from here and is reported as failed.
 */
public final class PaymentDriverEpayGarnoMexE extends PaymentDriverBase {
    /**
     * Whether a failed payment is retried once as a refund.
     */
    public boolean reversalOnFailure;
    public String transactionType = "payment";
    public Receipt receipt;

    public PaymentDriverEpayGarnoMexE() {
        super(0);
    }

    /**
     * 1 reports success, any other code a failure; without a listener the result is only logged.
     */
    public void triggerResultListener(int resultCode, String resultMessage, JSONObject resultData) {
        ExecutionResult result = new ExecutionResult();
        result.resultCode = resultCode;
        result.resultMessage = resultMessage;
        result.resultData = resultData;
        if (listener != null) {
            ((ResultCallback) listener).deliverResult(result);
        } else {
            AppLogger.error("PaymentDriverEpayGarnoMexE.triggerResultListener: no listener registered");
        }
    }

    public void startRefund(Context context, Receipt receipt) {
        this.receipt = receipt;
        triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_actionNotSupported), null);
    }

    /**
     * Reports the terminal's error as a failed payment.
     */
    public static void takeActionForMapiError(PaymentDriverEpayGarnoMexE driver, Error error) {
        driver.triggerResultListener(-1, error.mapiError().description(), null);
    }

    /**
     * The transaction data stored with the receipt for a successful payment.
     */
    public static JSONObject writeJsonReceipt(PaymentDriverEpayGarnoMexE driver, PaymentResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("provider", "epaygarnomex");
            json.put("status", "success");
            json.put("transactionType", driver.transactionType);
            Money amount = result.getAmount();
            if (amount != null && amount.value() != null) {
                json.put("amount", amount.value().toPlainString());
            }
            json.put("approvalCode", result.getApprovalCode());
            json.put("receiptNumber", result.getReceiptNumber());
            json.put("traceNr", result.getPaymentSTAN());
            json.put("terminalID", result.terminalId());
            json.put("timestamp", result.getTimestamp());
        } catch (JSONException e) {
            AppLogger.wtfException("PaymentDriverEpayGarnoMexE.writeJsonReceipt: failed", e);
        }
        return json;
    }
}
