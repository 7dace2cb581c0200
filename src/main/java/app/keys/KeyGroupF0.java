/*
 * Creates four keys against the shared ProfileRegistry.KeySet when the class initializes: three
 * string keys and one typed as PersistableBundle. Each is kept in a public field and assigned
 * once.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupF0 {
    public static final HashedKey KEY_1781812601;
    public static final HashedKey KEY_2136948495;
    public static final HashedKey KEY_798913789;
    public static final HashedKey KEY_89868762;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_2136948495 = CommonUtils.stringKey(2136948495, hashSet);
        KEY_89868762 = CommonUtils.stringKey(89868762, hashSet);
        KEY_1781812601 = CommonUtils.createUniqueKey(String.valueOf(1781812601), hashSet, PersistableBundle.class);
        KEY_798913789 = CommonUtils.stringKey(798913789, hashSet);
    }
}
