/*
 * Holds one key typed as byte[], created against ProfileRegistry.KeySet.
 */
package app.keys;

import app.network.CommonUtils;

public abstract class KeyGroupE0 {
    public static final HashedKey KEY_448234344 = CommonUtils.createUniqueKey(String.valueOf(448234344), ProfileRegistry.KeySet, byte[].class);
}
