package keys;

import app.keys.HashedKey;
import app.network.CommonUtils;

/**
 * Bundle key of the protocol versions a client supports.
 */
public final class BundleKeys {

    public static final HashedKey versionsKey = CommonUtils.createUniqueKey("versions", null, int[].class);

    private BundleKeys() {
    }
}
