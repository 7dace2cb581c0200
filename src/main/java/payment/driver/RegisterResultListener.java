/*
 * Parses the callback JSON twice: as a plain JSONObject to read transactionID, and with Gson into
 * a RegisterResultV2Entity to check for an error. On success the driver moves to state 3 and
 * continues. Any failure or exception unbinds the service and reports result -1 with the aborted
 * message.
 */
package payment.driver;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.ui.helpers.AppUtils;
import cn.nexgo.smartconnect.listener.IRegisterResultListener;
import cn.nexgo.smartconnect.model.RegisterResultV2Entity;

import com.google.gson.Gson;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

// Receives the registration result of the SmartConnect service for PaymentDriverGPTOM. A
// successful registration hands out the transaction ID that the transaction request (state 3)
// and every later state use.
public final class RegisterResultListener
        extends IRegisterResultListener.Stub
{
    public final GptomPaymentDriver driver;

    public RegisterResultListener(GptomPaymentDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onRegisterResult(String resultJson) {
        GptomPaymentDriver d = driver;
        try {
            AppLogger.warn("PaymentDriverGPTOM.registerResultListener=" + resultJson);
            JSONObject resultObject = AppUtils.parseJsonObject(resultJson);
            RegisterResultV2Entity registerResult = new Gson().fromJson(resultJson, RegisterResultV2Entity.class);
            String transactionID = AppUtils.getStringOrDefault(resultObject, "transactionID", "");
            // A missing transactionID reads as "", so success needs all three: a parsed entity, no
            // error and a non-empty id.
            if (registerResult != null && registerResult.getError() == null && !transactionID.isEmpty()) {
                // The id is stored before the state changes and executeState runs, because state 3
                // sends it.
                d.transactionId = transactionID;
                d.state = 3;
                d.executeState();
                return;
            }
            // When Gson yields no entity, for example for empty input, the reported reason is the
            // text "null".
            String errorMsg = registerResult != null ? GptomPaymentDriver.registerErrorMessage(d, registerResult, resultObject) : "null";
            AppLogger.warn("PaymentDriverGPTOM.registerResultListener: Registration failed with: " + errorMsg);
            d.unbindService();
            d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + errorMsg, null);
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.registerResultListener caught exception: ", e);
            d.unbindService();
            // On the exception path the class name and message follow the aborted text directly,
            // with no line break.
            d.triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + e.getClass() + " " + e.getMessage(), null);
        }
    }
}
