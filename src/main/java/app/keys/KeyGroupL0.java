/*
 * Creates three string keys against ProfileRegistry.KeySet and keeps only one of them in a field.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupL0 {
    public static final HashedKey KEY_M408971877;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        CommonUtils.stringKey(876158973, hashSet);
        KEY_M408971877 = CommonUtils.stringKey(-408971877, hashSet);
        CommonUtils.stringKey(182893633, hashSet);
    }
}
