/*
 * Turns the server's answer to a device login into a Message2 and hands it to the optional
 * callback. A 200 disables ServiceSyncManager and yields Message2.frozenInstance. A 409 means the
 * number range was rejected: a new range is requested, and a failed request sets
 * ReceiptPositionProcedures.rangeRejected. A 404 and every other status yield error messages.
 */
package app.receipt.position;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;

import app.files2.Message2;

import app.cashbox.data.ProtocolEntry;

import app.helper.DbUtility;

import app.log.AppLogger;

import app.network.ResponseListener;

import app.dispatch2.MultiListener;

import app.settings3.EntityType;
import app.settings3.SettingKey;

import app.sync.ServiceSyncManager;

import java.util.function.Consumer;

public final class ServiceLoginCallback implements ResponseListener {
    public final Consumer callback;
    public final Context context;
    /**
     * The number range sent with the login; it appears only in the 409 log line.
     */
    public final long rangeFrom;
    public final long rangeTo;

    public ServiceLoginCallback(long rangeFrom, long rangeTo, Context context, Consumer callback) {
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onResponse(int status, String code, String details) {
        Message2 message;

        switch (status) {
            case 200:
                ServiceSyncManager.enable(false);
                message = Message2.frozenInstance;
                break;
            case 409:
                AppLogger.error(StringUtils.builderOf(this.rangeFrom, "Procedure_ServiceAccountManagement.loginDevice: given number range (", " - ").append(this.rangeTo).append(") rejected by server (409).").toString());
                ProtocolEntry.log(-1L, "", "Numberrange conflict on server (409) for " + SettingKey.DEVICE_ID.getValue() + ". Try to get new numberrange!", EntityType.NONE);
                // The error message is returned even when a new range was obtained; rangeRejected
                // is set only when the update itself fails.
                Message2 updateResult = MultiListener.checkNumberRange(true, false);
                if (updateResult.isError()) {
                    AppLogger.error("Procedure_ServiceAccountManagement.loginDevice: could not update number range (2), '" + updateResult.text + "'.");
                    ReceiptPositionProcedures.rangeRejected = true;
                }
                message = Message2.newError();
                message.setText(this.context.getString(R.string.txt_numberRangeError));
                break;
            case 404:
                message = Message2.newError();
                message.setText(details);
                // The 404 message is the server details followed by the server-too-old text, with
                // its $1 filled by a question mark.
                String warn = DbUtility.getResourceStringFor(this.context, R.string.txt_servicesSyncServerVersionTooOld).replace("$1", "?");
                message.appendText(" " + warn);
                break;
            default:
                message = Message2.newError();
                // For example, status 500 with code X gives "500 X: " followed by the details.
                message.setText(status + " " + code + ": " + details);
                break;
        }

        // A null callback drops the message, but the side effects above still happen.
        if (this.callback != null) {
            this.callback.accept(message);
        }
    }
}
