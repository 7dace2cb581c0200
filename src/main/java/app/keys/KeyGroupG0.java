/*
 * Holds one string key created against ProfileRegistry.KeySet.
 */
package app.keys;

import app.network.CommonUtils;

public abstract class KeyGroupG0 {
    public static final HashedKey KEY_204110993 = CommonUtils.stringKey(204110993, ProfileRegistry.KeySet);
}
