/*
 * Turns the service's final inquiry result into the driver's outcome report. A result code of zero
 * counts as success and any other code as failure; both paths first move the driver to state 6 and
 * run executeState, then report. End-of-day runs (transaction type 4) report to the driver's
 * end-of-day listener. Every other type reports through triggerResultListener, with -1 for failure
 * and 1 for success. Any exception unbinds the service and reports an aborted result.
 */
package payment.driver;

import app.daldafen.TerminalEndOfDayCallback;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.model.InquireResultEntity;

import com.google.gson.Gson;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

// Receives the final inquiry result of the SmartConnect service for PaymentDriverGPTOM.
public final class InquireResultListener
        extends IInquireResultListener.Stub
{
    public final GptomPaymentDriver driver;

    public InquireResultListener(GptomPaymentDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onInquireResult(InquireResultEntity inquireResult) {
        GptomPaymentDriver d = driver;
        try {
            AppLogger.warn("PaymentDriverGPTOM.onInquireResult: Result is " + new Gson().toJson(inquireResult));
            if (inquireResult.getResult() != 0) {
                d.state = 6;
                d.executeState();
                // stateError is used only when it is non-null and non-empty; otherwise an empty
                // string takes its place, so the message never contains "null".
                String stateErrorMsg = (d.stateError != null && !d.stateError.isEmpty()) ? d.stateError : "";
                AppLogger.warn("PaymentDriverGPTOM.inquireResultListener: Transaction failed with code: " + stateErrorMsg
                    + " Final Result: " + GptomPaymentDriver.resultMessageForCode(d, inquireResult.getResult()) + " " + GptomPaymentDriver.statusCodeMessage(d, inquireResult.getResponseMessage()));
                if (d.transactionType == 4) {
                    TerminalEndOfDayCallback cb = (TerminalEndOfDayCallback)d.endOfDayListener;
                    // End-of-day failures go to the end-of-day listener as a warning. The
                    // internal-error text, the state error, and the decoded result code and
                    // response message each sit on a separate line.
                    String errorMsg = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\n"
                        + (d.stateError != null && !d.stateError.isEmpty() ? d.stateError : "") + "\n Final Result: "
                        + GptomPaymentDriver.resultMessageForCode(d, inquireResult.getResult()) + " " + GptomPaymentDriver.statusCodeMessage(d, inquireResult.getResponseMessage());
                    cb.handleResult(Message2.newWarning(), d.getEndOfDayErrorJson(errorMsg));
                } else {
                    String errorMsg = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n"
                        + (d.stateError != null && !d.stateError.isEmpty() ? d.stateError : "") + "\n Final Result: "
                        + GptomPaymentDriver.resultMessageForCode(d, inquireResult.getResult()) + " " + GptomPaymentDriver.statusCodeMessage(d, inquireResult.getResponseMessage());
                    // A failure of any other transaction type reports -1 with no receipt JSON.
                    d.triggerResultListener(-1, errorMsg, null);
                }
            } else {
                d.state = 6;
                d.executeState();
                // For end-of-day, the JSON passed on is d.resultJson, which
                // TransactionResultListener sets for transaction type 4.
                if (d.transactionType == 4) {
                    AppLogger.warn("PaymentDriverGPTOM.inquireResultListener: EOD was successfull.");
                    ((TerminalEndOfDayCallback)d.endOfDayListener).handleResult(Message2.newInfo(), d.resultJson);
                } else {
                    AppLogger.warn("PaymentDriverGPTOM.inquireResultListener: Transaction was successfull.");
                    // Only transaction type 1 updates the receipt amount from the inquiry result,
                    // and it does so before the receipt JSON is built.
                    if (d.transactionType == 1) {
                        GptomPaymentDriver.updateReceiptAmount(d, inquireResult);
                    }
                    JSONObject successJson = GptomPaymentDriver.buildReceiptJson(d, inquireResult);
                    d.triggerResultListener(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), successJson);
                }
            }
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.inquireResultListener: caught exception", e);
            // The exception path always reports through triggerResultListener, even for end-of-day
            // runs. It appends the exception class and message to the aborted text.
            d.unbindService();
            d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + e.getClass() + " " + e.getMessage(), null);
        }
    }
}
