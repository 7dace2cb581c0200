package callbacks;

import android.content.Context;

import java.util.function.Consumer;

import app.files2.Message2;
import app.log.AppLogger;
import app.network.ResponseListener;
import app.settings3.SettingKey;

/**
 * Takes the service server's answer to an account request and hands the outcome, as a Message2,
 * to the result consumer (when there is one). Kind 15: the account was to be deleted; once the
 * server confirms (200), its name and password are no longer kept on the device.
 */
public final class RequestCallback implements ResponseListener {
    public final Context context;
    public final Consumer resultConsumer;
    public final int kind;

    public RequestCallback(Context context, Consumer resultConsumer, int kind) {
        this.context = context;
        this.resultConsumer = resultConsumer;
        this.kind = kind;
    }

    @Override
    public void onResponse(int httpStatusCode, String statusMessage, String result) {
        Message2 message;
        if (httpStatusCode == 200) {
            if (kind == 15) {
                SettingKey.SERVICE_ACCOUNT_NAME.setString("", true);
                SettingKey.SERVICE_ACCOUNT_PASSWD.setString("", true);
            }
            message = Message2.success();
        } else {
            AppLogger.error("Speedy", "ServiceAccount request (" + kind + ") failed: " + httpStatusCode + " " + statusMessage);
            message = Message2.newError();
            message.setText(httpStatusCode + " " + statusMessage + ": " + result);
        }
        if (resultConsumer != null) {
            resultConsumer.accept(message);
        }
    }
}
