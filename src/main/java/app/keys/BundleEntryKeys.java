package app.keys;


import android.os.PersistableBundle;

import app.network.CommonUtils;

/**
 * Bundle key of the payload nested in a message bundle.
 */
public final class BundleEntryKeys {

    public static final HashedKey key = CommonUtils.createUniqueKey("payload", null, PersistableBundle.class);

    private BundleEntryKeys() {
    }
}
