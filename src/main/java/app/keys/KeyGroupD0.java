/*
 * Builds eight stored keys against the shared ProfileRegistry.KeySet when the class initializes:
 * three string keys, four typed as PersistableBundle and one typed as Object. The fields are
 * assigned in a different order from their declarations. This does not matter, because each is set
 * once within the static block.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupD0 {
    public static final HashedKey KEY_M1109441745;
    public static final HashedKey KEY_M1133008807;
    public static final HashedKey KEY_M1414182032;
    public static final HashedKey KEY_M1847821958;
    public static final HashedKey KEY_M562661287;
    public static final HashedKey KEY_M742720997;
    public static final HashedKey KEY_M932195632;
    public static final HashedKey KEY_M993276501;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_M1133008807 = CommonUtils.stringKey(-1133008807, hashSet);
        KEY_M1414182032 = CommonUtils.createUniqueKey(String.valueOf(-1414182032), hashSet, PersistableBundle.class);
        KEY_M562661287 = CommonUtils.createUniqueKey(String.valueOf(-562661287), hashSet, Object.class);
        // No field holds this key, so the call matters only for whatever stringKey does with the
        // shared set.
        CommonUtils.stringKey(-993289893, hashSet);
        KEY_M1847821958 = CommonUtils.stringKey(-1847821958, hashSet);
        KEY_M932195632 = CommonUtils.stringKey(-932195632, hashSet);
        KEY_M742720997 = CommonUtils.createUniqueKey(String.valueOf(-742720997), hashSet, PersistableBundle.class);
        KEY_M993276501 = CommonUtils.createUniqueKey(String.valueOf(-993276501), hashSet, PersistableBundle.class);
        KEY_M1109441745 = CommonUtils.createUniqueKey(String.valueOf(-1109441745), hashSet, PersistableBundle.class);
    }
}
