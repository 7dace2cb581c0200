package keys;

import app.keys.HashedKey;
import app.network.CommonUtils;

/**
 * Keys of the bundle that describes a merchant: its id and name.
 */
public final class MerchantKeys {
    public static final HashedKey ID = CommonUtils.createUniqueKey("id", null, String.class);
    public static final HashedKey NAME = CommonUtils.createUniqueKey("name", null, String.class);

    private MerchantKeys() {
    }
}
