/*
 * Carries a result that is held back until the switch disconnect finishes. When the disconnect
 * activity returns RESULT_OK (-1), the stored code, message and payload go to
 * driver.finishExecution. Otherwise the stored result is replaced by -1, a message chosen from the
 * ERROR extra, and a null payload.
 */
package payment.driver;

import android.content.Intent;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.ActivityResultListener;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

/**
 * The listener implementation for disconnecting from SPOS.
 */
public final class SposDisconnectListener implements ActivityResultListener {

    /**
     * Every outcome of onActivityResult ends in finishExecution on this driver.
     */
    public final SposPaymentDriver driver;

    public final JSONObject payload;

    /**
     * Delivered with code and payload only when the disconnect succeeds.
     */
    public final String message;

    public final int code;


    public SposDisconnectListener(SposPaymentDriver driver, int resultCode, String resultMessage, JSONObject resultPayload) {
        this.driver = driver;
        this.code = resultCode;
        this.message = resultMessage;
        this.payload = resultPayload;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == -1) {
            AppLogger.warn("PaymentDriverSPOS.handleSwitchDisconnectResult: Disconnect was successfull");
            this.driver.finishExecution(this.code, this.message, this.payload);
        } else {
            // The ERROR extra decides which message replaces the pending result.
            String errorCode = intent.getStringExtra("ERROR");
            if(errorCode == null) {
                AppLogger.warn("PaymentDriverSPOS.handleSwitchDisconnectResult: disconnect result was null");
                this.driver.finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
            } else {
                // Three known error codes have their own texts. Any other value falls back to the
                // internal-error text.
                switch(errorCode){
                    case("CARD_PAYMENT_NOT_ONBOARDED"):{
                        this.driver.finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_not_onboarded), null);
                        break;
                    }
                    case("APP_ID_INVALID"):{
                        this.driver.finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_app_id_invalid), null);
                        break;
                    }
                    case("ANOTHER_APP_ID_CONNECTED"):{
                        this.driver.finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_another_app_id_connected), null);
                        break;
                    }
                    default:{
                        this.driver.finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
                        break;
                    }
                }
            }
        }
    }
}
