/*
 * Creates a PersistableBundle-typed key and a string key against ProfileRegistry.KeySet when the
 * class initializes, and keeps both as public fields.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupM0 {
    public static final HashedKey KEY_552952075;
    public static final HashedKey KEY_M395727446;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_552952075 = CommonUtils.createUniqueKey(String.valueOf(552952075), hashSet, PersistableBundle.class);
        KEY_M395727446 = CommonUtils.stringKey(-395727446, hashSet);
    }
}
