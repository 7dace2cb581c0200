/*
 * Receives transaction results from the payment service and passes control to the driver's next
 * state. Only the V2 callback acts. For end-of-day runs (type 4) it stores the converted result as
 * d.resultJson, which InquireResultListener hands to the end-of-day listener on success. It then
 * sets state 4 and runs executeState.
 */
package payment.driver;

import app.helper.DbUtility;
import app.log.AppLogger;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;
import cn.nexgo.smartconnect.model.TransactionResultEntity;

import com.pepperm.cashbox.demo.R;

// Receives transaction results of the SmartConnect service for PaymentDriverGPTOM.
public final class TransactionResultListener
        extends ITransactionResultListener.Stub
{
    public final GptomPaymentDriver driver;

    public TransactionResultListener(GptomPaymentDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onTransactionResult(TransactionResultEntity result) {
        // The V1 callback only logs; it does not advance the driver state.
        AppLogger.warn("PaymentDriverGPTOM.onTransactionResult (V1) called.");
    }

    @Override
    public void onTransactionV2Result(String resultJson) {
        GptomPaymentDriver d = driver;
        try {
            AppLogger.warn("PaymentDriverGPTOM.onTransactionV2Result: " + resultJson);
            if (d.transactionType == 4) {
                d.resultJson = d.getEndOfDaySuccessJson(resultJson);
            }
            d.state = 4;
            d.executeState();
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.onTransactionV2Result: Exception occurred", e);
            // On any exception the service is unbound and the payment is reported as aborted, with
            // the exception class and message appended.
            d.unbindService();
            d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + e.getClass() + " " + e.getMessage(), null);
        }
    }
}
