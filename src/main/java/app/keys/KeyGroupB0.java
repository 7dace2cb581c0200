/*
 * Creates two string keys when the class initializes, passing each the shared
 * ProfileRegistry.KeySet, and keeps both as public fields.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupB0 {
    public static final HashedKey KEY_1010321347;
    public static final HashedKey KEY_1403356676;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_1010321347 = CommonUtils.stringKey(1010321347, hashSet);
        KEY_1403356676 = CommonUtils.stringKey(1403356676, hashSet);
    }
}
