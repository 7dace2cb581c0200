// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The SDK's foreground service that keeps the store's USB link open; nothing to keep open here. */
public class WormKeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
