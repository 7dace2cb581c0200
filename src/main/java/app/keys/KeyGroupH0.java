/*
 * Builds an int-typed key and a string key against ProfileRegistry.KeySet and keeps both; a third
 * string key is created but not stored.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupH0 {
    public static final HashedKey KEY_M152934908;
    public static final HashedKey KEY_M941408972;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_M152934908 = CommonUtils.createUniqueKey(String.valueOf(-152934908), hashSet, Integer.TYPE);
        KEY_M941408972 = CommonUtils.stringKey(-941408972, hashSet);
        CommonUtils.stringKey(-1728328823, hashSet);
    }
}
