/*
 * Builds two string keys against the shared ProfileRegistry.KeySet when the class initializes and
 * keeps both as public fields.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupC0 {
    public static final HashedKey KEY_M1882330903;
    public static final HashedKey KEY_M738616615;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_M1882330903 = CommonUtils.stringKey(-1882330903, hashSet);
        KEY_M738616615 = CommonUtils.stringKey(-738616615, hashSet);
    }
}
