/*
 * Creates four keys against ProfileRegistry.KeySet at class initialization and keeps all of them:
 * two string keys, one typed long and one typed byte[]. Long.TYPE is the primitive long class, not
 * Long.class, and HashedKey equality compares that type.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupJ0 {
    public static final HashedKey KEY_1114112183;
    public static final HashedKey KEY_1525857386;
    public static final HashedKey KEY_1526059289;
    public static final HashedKey KEY_147399925;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_1525857386 = CommonUtils.stringKey(1525857386, hashSet);
        KEY_1526059289 = CommonUtils.stringKey(1526059289, hashSet);
        KEY_147399925 = CommonUtils.createUniqueKey(String.valueOf(147399925), hashSet, Long.TYPE);
        KEY_1114112183 = CommonUtils.createUniqueKey(String.valueOf(1114112183), hashSet, byte[].class);
    }
}
