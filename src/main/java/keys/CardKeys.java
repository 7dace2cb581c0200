package keys;

import app.keys.HashedKey;
import app.network.CommonUtils;

/**
 * Keys of the bundle that describes a payment card: its type, its brand and its id.
 */
public final class CardKeys {
    public static final HashedKey TYPE = CommonUtils.createUniqueKey("type", null, String.class);
    public static final HashedKey BRAND = CommonUtils.createUniqueKey("brand", null, String.class);
    public static final HashedKey ID = CommonUtils.createUniqueKey("id", null, String.class);

    private CardKeys() {
    }
}
