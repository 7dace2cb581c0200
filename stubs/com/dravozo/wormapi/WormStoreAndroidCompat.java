// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

import android.content.Context;

import java.io.File;

public final class WormStoreAndroidCompat {

    private WormStoreAndroidCompat() {
    }

    /** Opens the store that the SDK finds by itself. */
    public static WormStore createWormStore(Context context) {
        return new WormStore(null);
    }

    /** Opens the store mounted at the given path. */
    public static WormStore createWormStore(Context context, File path) {
        return new WormStore(path);
    }
}
