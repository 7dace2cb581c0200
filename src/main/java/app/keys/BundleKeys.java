/*
 * Defines the four bundle keys of a protocol message, each typed as PersistableBundle, gathers
 * them in one set and gives them role names. The static block must come before the role-name
 * fields because they copy its results. Java runs static initializers in text order, so aliases
 * moved above the block would copy null. toString reports the key-set version, 1.
 */
package app.keys;

import android.os.PersistableBundle;

import app.Listing;

import app.network.CommonUtils;

import collections.ListUtil;

import java.util.Set;

public final class BundleKeys implements Listing {
    public static final BundleKeys DEFAULT;
    public static final HashedKey KEY_669121636;
    public static final HashedKey KEY_1980891799;
    public static final HashedKey KEY_1681019539;
    public static final HashedKey KEY_M1920013017;
    public static final int VERSION;
    public static final HashedKey DEFAULT_KEY;
    public static final Set KEYS;

    static {
        DEFAULT = new BundleKeys();
        // These keys are created with a null set argument, unlike the KeyGroup classes, which pass
        // ProfileRegistry.KeySet.
        KEY_669121636 = CommonUtils.createUniqueKey(String.valueOf(669121636), null, PersistableBundle.class);
        KEY_1980891799 = CommonUtils.createUniqueKey(String.valueOf(1980891799), null, PersistableBundle.class);
        KEY_1681019539 = CommonUtils.createUniqueKey(String.valueOf(1681019539), null, PersistableBundle.class);
        KEY_M1920013017 = CommonUtils.createUniqueKey(String.valueOf(-1920013017), null, PersistableBundle.class);
        VERSION = 1;
        DEFAULT_KEY = KEY_669121636;
        // ALL and ALL_KEYS below are this same set object, not copies.
        KEYS = ListUtil.setOf(new HashedKey[]{DEFAULT_KEY, KEY_1980891799, KEY_1681019539, KEY_M1920013017});
    }

    // The bundles a protocol message carries: the info bundle that every message must hold, the
    // error record, the extras (which a reply reads as its response) and the payload.
    public static final HashedKey INFO = KEY_669121636;
    public static final HashedKey REQUIRED_KEY = INFO;
    public static final HashedKey ERROR = KEY_1980891799;
    public static final HashedKey EXTRAS = KEY_1681019539;
    public static final HashedKey RESPONSE = EXTRAS;
    public static final HashedKey PAYLOAD = KEY_M1920013017;
    public static final Set ALL = KEYS;
    public static final Set ALL_KEYS = KEYS;

    @Override
    public final String toString() {
        return String.valueOf(VERSION);
    }
}
