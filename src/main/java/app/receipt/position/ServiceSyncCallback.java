/*
 * Receives a Message2 and, depending on the mode fixed at construction, acts on it before passing
 * a result on to the wrapped callback. Mode 0 completes a service account log-off; any other mode
 * turns an info message into an asynchronous device-list request to the service server.
 */
package app.receipt.position;

import com.pepperm.cashbox.demo.R;

import app.cashbox.data.ProtocolEntry;

import logging.ExceptionLogger;

import app.database.DBManager;

import app.dispatch2.MultiListener;

import app.files2.Message2;

import app.helper.DbUtility;

import app.network.NetworkHttpRequest;

import app.network.NetworkManager;

import app.settings3.EntityType;

import app.settings3.SettingKey;

import java.util.function.Consumer;

public final class ServiceSyncCallback implements Consumer {
    public final Consumer callback;
    public final int mode;

    public ServiceSyncCallback(final Consumer cb, final int m) {
        this.mode = m;
        this.callback = cb;
    }

    @Override
    public final void accept(final Object obj) {
        int mode = this.mode;
        Consumer callback = this.callback;
        // The argument must be a Message2; any other type fails this cast with a
        // ClassCastException.
        Message2 message2 = (Message2) obj;
        switch (mode) {
            default:
                // For an info message, the request URL adds the URL-encoded account name and
                // password and the app UUID as it stands; TLS is enabled for the base URL and the
                // request is sent asynchronously with a 5 second timeout. The callback goes to the
                // listener, and this message itself is not forwarded.
                if (message2.isInfo()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(SettingKey.SERVICE_SERVER_BASEURL.getValue());
                    stringBuilder.append("/srvAccountDeviceGetList.php?accountName=");
                    stringBuilder.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_NAME.getValue()));
                    stringBuilder.append("&accountPasswd=");
                    stringBuilder.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_PASSWD.getValue()));
                    stringBuilder.append("&appUUID=");
                    stringBuilder.append(SettingKey.APP_UUID.getValue());
                    String stringBuilder2 = stringBuilder.toString();
                    NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getValue(), null, false);
                    NetworkHttpRequest nhr = new NetworkHttpRequest();
                    nhr.setTimeoutSeconds(5);
                    nhr.listener = new MultiListener(19, callback);
                    nhr.sendAsync(stringBuilder2, null, null);
                    return;
                }
                // A message that is not info is forwarded, but only when a callback is set.
                if (callback != null) {
                    callback.accept(message2);
                    return;
                }
                return;
            case 0:
                // Only when the message is not an error: the protocol entry is written before the
                // name and password are cleared, so it still shows the account name, and the
                // caches are cleaned afterwards.
                if (!message2.isError()) {
                    StringBuilder stringBuilder3 = new StringBuilder();
                    ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_logoff, stringBuilder3, " (");
                    ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_servicesAccountTitle, stringBuilder3, " '");
                    ProtocolEntry.log(-1L, "", ExceptionLogger.appendValueAndBuild(SettingKey.SERVICE_ACCOUNT_NAME, stringBuilder3, "') ..."), EntityType.BASICSETTING);
                    SettingKey.SERVICE_ACCOUNT_NAME.setValue("", true);
                    SettingKey.SERVICE_ACCOUNT_PASSWD.setValue("", true);
                    DBManager.cleanupCaches();
                }
                // The message is forwarded for success and error alike; there is no null check
                // here, so mode 0 needs a non-null callback.
                callback.accept(message2);
                return;
        }
    }
}
