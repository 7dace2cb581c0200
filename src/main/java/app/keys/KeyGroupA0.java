/*
 * Holds one int[]-typed key, created with the shared ProfileRegistry.KeySet.
 */
package app.keys;

import app.network.CommonUtils;

public abstract class KeyGroupA0 {
    public static final HashedKey KEY_1500839761 = CommonUtils.createUniqueKey(String.valueOf(1500839761), ProfileRegistry.KeySet, int[].class);
}
