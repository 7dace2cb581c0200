package androidx.emoji2.text;

import app.async.SystemClock2;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

/**
 * Runnable posted on a handler. Kind 1 asks the service server for its current time; the reply
 * goes to SystemClock2.timeCache, which sets the clock offset and posts this runnable again.
 * Kind 2 ends the demo period when its timer runs out.
 */
public final class m_2 implements Runnable {

    public final int kind;

    public m_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            LicenseManager.onDemoEnded();
            return;
        }
        String baseUrl = SettingKey.SERVICE_SERVER_BASEURL.getString();
        NetworkManager.getInstance().enableTLS(baseUrl, null, false);
        NetworkHttpRequest request = new NetworkHttpRequest();
        request.setTimeout(SettingKey.SERVICE_TIMEOUT.getInt());
        request.listener = SystemClock2.timeCache;
        request.execute(baseUrl + "/srvGetServerTime.php?appUUID=" + NetworkManager.urlEncode(SettingKey.APP_UUID.getString()), null, null);
    }
}
