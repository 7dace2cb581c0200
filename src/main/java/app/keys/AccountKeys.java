/*
 * Holds the bundle keys for the account and app details exchanged with the payment app, each
 * created once when the class loads by CommonUtils.createUniqueKey from a key name, null and the
 * Java type of its value.
 */
package app.keys;


import app.network.CommonUtils;

/**
 * Bundle keys of the account and app information exchanged with the payment app.
 */
public final class AccountKeys {

    /**
     * Each key pairs its bundle name with the class its value must have: the version numbers and
     * category are Integer, created is Long, and all others are String.
     */
    public static final HashedKey PlainKeyA = CommonUtils.createUniqueKey("reference", null, String.class);
    public static final HashedKey PlainKeyB = CommonUtils.createUniqueKey("displayName", null, String.class);
    public static final HashedKey IntKeyC = CommonUtils.createUniqueKey("versionMajor", null, Integer.class);
    public static final HashedKey IntKeyD = CommonUtils.createUniqueKey("versionMinor", null, Integer.class);
    public static final HashedKey PlainKeyE = CommonUtils.createUniqueKey("versionName", null, String.class);
    public static final HashedKey IntKeyF = CommonUtils.createUniqueKey("versionCode", null, Integer.class);
    public static final HashedKey PlainKeyG = CommonUtils.createUniqueKey("accountName", null, String.class);
    public static final HashedKey PlainKeyH = CommonUtils.createUniqueKey("primary", null, String.class);
    public static final HashedKey PlainKeyI = CommonUtils.createUniqueKey("secondary", null, String.class);
    public static final HashedKey PlainKeyJ = CommonUtils.createUniqueKey("remote", null, String.class);
    public static final HashedKey IntKeyK = CommonUtils.createUniqueKey("category", null, Integer.class);
    public static final HashedKey PlainKeyL = CommonUtils.createUniqueKey("label", null, String.class);
    public static final HashedKey PlainKeyM = CommonUtils.createUniqueKey("detail", null, String.class);
    public static final HashedKey PlainKeyN = CommonUtils.createUniqueKey("name", null, String.class);
    public static final HashedKey LongKeyO = CommonUtils.createUniqueKey("created", null, Long.class);
    public static final HashedKey PlainKeyP = CommonUtils.createUniqueKey("environment", null, String.class);

    /**
     * The private constructor keeps this class a holder of constants that is never instantiated.
     */
    private AccountKeys() {
    }
}
