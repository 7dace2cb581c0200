/*
 * Polls the payment service for transaction state. Each state result either leads to another poll,
 * ends the payment on timeout, or records the error and moves on. In-progress states lead to state
 * 4; other states lead to state 5 after filterForStateResultError. The chosen state is then run
 * through executeState. Failures in parsing or handling unbind the service and report an internal
 * error.
 */
package payment.driver;

import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.model.StateResultEntity;

import com.google.gson.Gson;
import com.pepperm.cashbox.demo.R;

// Receives state results of the SmartConnect service for PaymentDriverGPTOM and polls again while the transaction is in progress.
public final class StateResultListener
        extends IStateResultListener.Stub
{
    public final GptomPaymentDriver driver;

    public StateResultListener(GptomPaymentDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onStateResult(String resultJson) {
        GptomPaymentDriver d = driver;
        try {
            AppLogger.warn("PaymentDriverGPTOM.stateResultListener=" + resultJson);
            if (d.transactionId.isEmpty()) {
                AppLogger.warn("PaymentDriverGPTOM.stateResultListener: transactionID is empty.");
                // With no transaction id the method returns before executeState, so no further
                // state runs from this result.
                return;
            }
            StateResultEntity stateResult = new Gson().fromJson(resultJson, StateResultEntity.class);
            int stateCode = stateResult.getState();
            if (stateCode == 1 || stateCode == 2 || stateCode == 3 || stateCode == 5) {
                AppLogger.warn("PaymentDriverGPTOM.stateResultListener: selected case to call stateRequest again.");
                // Waits 500 ms on the callback's thread before the next poll.
                Utility.sleepMillis(500L);
                if (d.startTime == 0L) {
                    d.startTime = System.currentTimeMillis();
                }
                // The timeout counts from the first in-progress result: with a startTime of 1000,
                // the payment is aborted once the clock passes 181000.
                if (d.startTime + 180000L < System.currentTimeMillis()) {
                    // executeState still runs afterwards, with state 6.
                    d.state = 6;
                    AppLogger.wtf("PaymentDriverGPTOM.stateResultListener: Aborted payment after 5min in progress with start millis:" + d.startTime + " and end millis: " + System.currentTimeMillis());
                    d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_timeout), null);
                } else {
                    d.state = 4;
                }
            } else {
                d.filterForStateResultError(resultJson);
                d.state = 5;
            }
            d.executeState();
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.stateResultListener caught exception: ", e);
            d.unbindService();
            d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
        }
    }
}
