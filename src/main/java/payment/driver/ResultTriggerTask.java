package payment.driver;

import org.json.JSONObject;

import app.daldafen.TerminalEndOfDayCallback;
import app.files2.Message2;
import app.log.AppLogger;

/**
 * Delivers a GPTOM driver result on the thread it is posted to: executing is cleared, an end-of-day
 * run reports to the end-of-day listener, any other run to the payment listener.
 */
public final class ResultTriggerTask implements Runnable {
    public final GptomPaymentDriver driver;
    public final int resultCode;
    public final String message;
    public final JSONObject data;

    public ResultTriggerTask(GptomPaymentDriver driver, int resultCode, String message, JSONObject data) {
        this.driver = driver;
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    @Override
    public final void run() {
        GptomPaymentDriver driver = this.driver;
        driver.executing = false;
        if (driver.transactionType == 4) {
            // For end-of-day, success carries the stored resultJson and any other code carries
            // error JSON built from the message.
            if (resultCode == 1) {
                ((TerminalEndOfDayCallback) driver.endOfDayListener).handleResult(Message2.newInfo(), driver.resultJson);
            } else {
                ((TerminalEndOfDayCallback) driver.endOfDayListener).handleResult(Message2.newWarning(), driver.getEndOfDayErrorJson(message));
            }
            return;
        }
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.resultCode = resultCode;
        executionResult.resultMessage = message;
        executionResult.resultData = data;
        if (((ResultCallback) driver.listener) != null) {
            AppLogger.warn("PaymentDriverGPTOM.execute: call onExecutionFinished listener...");
            ((ResultCallback) driver.listener).deliverResult(executionResult);
        } else {
            AppLogger.error("PaymentDriverGPTOM.execute: no onExecutionFinished listener registered!!");
        }
    }
}
