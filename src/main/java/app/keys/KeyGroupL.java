/*
 * Defines the keys of a stored error record and gives nine of them role names. Unlike the other
 * key groups, it builds its keys against a HashSet local to its static block rather than
 * ProfileRegistry.KeySet. Of the named fields, four hold integers, two hold PersistableBundles and
 * three are string keys. Four more string keys are stored under their number only, and two further
 * keys are created and not kept.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupL {
    public static final HashedKey KEY_1036624895;
    public static final HashedKey KEY_1132278794;
    public static final HashedKey KEY_1592454881;
    public static final HashedKey KEY_164665570;
    public static final HashedKey KEY_622276931;
    public static final HashedKey KEY_809560225;
    public static final HashedKey KEY_M1189406154;
    public static final HashedKey KEY_M1396697181;
    public static final HashedKey KEY_M1443728821;
    public static final HashedKey KEY_M1523918847;
    public static final HashedKey KEY_M1672464203;
    public static final HashedKey KEY_M236053551;
    public static final HashedKey KEY_M62245722;

    static {
        HashSet hashSet = new HashSet();
        KEY_1036624895 = CommonUtils.stringKey(1036624895, hashSet);
        KEY_M62245722 = CommonUtils.createUniqueKey(String.valueOf(-62245722), hashSet, PersistableBundle.class);
        // Created but not stored; the same holds for the PersistableBundle key built further down.
        CommonUtils.stringKey(-2000014220, hashSet);
        KEY_164665570 = CommonUtils.createUniqueKey(String.valueOf(164665570), hashSet, Integer.TYPE);
        KEY_M236053551 = CommonUtils.createUniqueKey(String.valueOf(-236053551), hashSet, Integer.TYPE);
        KEY_809560225 = CommonUtils.createUniqueKey(String.valueOf(809560225), hashSet, Integer.TYPE);
        KEY_M1396697181 = CommonUtils.stringKey(-1396697181, hashSet);
        KEY_1132278794 = CommonUtils.stringKey(1132278794, hashSet);
        KEY_1592454881 = CommonUtils.createUniqueKey(String.valueOf(1592454881), hashSet, Integer.TYPE);
        CommonUtils.createUniqueKey(String.valueOf(1289412621), hashSet, PersistableBundle.class);
        KEY_M1523918847 = CommonUtils.createUniqueKey(String.valueOf(-1523918847), hashSet, PersistableBundle.class);
        KEY_622276931 = CommonUtils.stringKey(622276931, hashSet);
        KEY_M1189406154 = CommonUtils.stringKey(-1189406154, hashSet);
        KEY_M1443728821 = CommonUtils.stringKey(-1443728821, hashSet);
        KEY_M1672464203 = CommonUtils.stringKey(-1672464203, hashSet);
    }

    // The fields of a stored error record (see ErrorConverter).
    public static final HashedKey ORIGIN = KEY_1036624895;
    /**
     * Like ORIGIN, these aliases must stay below the static block: Java runs static initializers
     * in text order, so a copy taken earlier would be null.
     */
    public static final HashedKey LOCALE = KEY_M62245722;
    public static final HashedKey PRIORITY = KEY_164665570;
    public static final HashedKey SUB_CODE = KEY_M236053551;
    public static final HashedKey REQUEST_ID = KEY_809560225;
    public static final HashedKey MESSAGE = KEY_M1396697181;
    public static final HashedKey TAG = KEY_1132278794;
    public static final HashedKey ERROR_CODE = KEY_1592454881;
    public static final HashedKey TARGET = KEY_M1523918847;
}
