/*
 * Creates the keys of connection-target and service-request bundles once at class load; each alias
 * below is the same HashedKey object as its original, so a reference comparison matches either
 * name.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

/**
 * Keys of the bundles that describe a connection target and the parameters of a service
 * request. A field that appears under two names is one key.
 */
public final class MediaKeys {

    public static final HashedKey PlainKeyA = CommonUtils.createUniqueKey("key", null, String.class);
    public static final HashedKey IntKeyB = CommonUtils.createUniqueKey("version", null, Integer.TYPE);
    public static final HashedKey PlainKeyC = CommonUtils.createUniqueKey("description", null, String.class);
    public static final HashedKey PlainKeyD = CommonUtils.createUniqueKey("address", null, String.class);
    public static final HashedKey IntKeyE = CommonUtils.createUniqueKey("priority", null, Integer.TYPE);
    /**
     * The delivery value is itself a nested PersistableBundle.
     */
    public static final HashedKey BundleKeyF = CommonUtils.createUniqueKey("delivery", null, PersistableBundle.class);
    public static final HashedKey LongKeyG = CommonUtils.createUniqueKey("expiry", null, Long.TYPE);
    public static final HashedKey LongKeyH = CommonUtils.createUniqueKey("timestamp", null, Long.TYPE);
    /**
     * Despite its prefix, this key's value type is primitive boolean.
     */
    public static final HashedKey PlainKeyT = CommonUtils.createUniqueKey("connected", null, Boolean.TYPE);

    /**
     * Alias of the version key IntKeyB; no VERSION name exists for it.
     */
    public static final HashedKey PlainKeyB = IntKeyB;
    public static final HashedKey KEY = PlainKeyA;
    public static final HashedKey DESCRIPTION = PlainKeyC;
    public static final HashedKey ADDRESS = PlainKeyD;
    public static final HashedKey PRIORITY = IntKeyE;
    public static final HashedKey DELIVERY = BundleKeyF;
    public static final HashedKey EXPIRY = LongKeyG;
    public static final HashedKey TIMESTAMP = LongKeyH;

    /**
     * The keys from here on have no alias; each is created separately.
     */
    public static final HashedKey PROTOCOL = CommonUtils.createUniqueKey("protocol", null, Integer.TYPE);
    public static final HashedKey OPERATION = CommonUtils.createUniqueKey("operation", null, String.class);
    public static final HashedKey LANGUAGE = CommonUtils.createUniqueKey("language", null, String.class);
    public static final HashedKey FLAG = CommonUtils.createUniqueKey("flag", null, Boolean.TYPE);
    public static final HashedKey STALE = CommonUtils.createUniqueKey("stale", null, Boolean.TYPE);
    /**
     * The name "timeout" also appears in SessionKeys.LongKeyP, typed boxed Long, and in
     * PayloadKeys.TIMEOUT_KEY; this one is typed Long.TYPE.
     */
    public static final HashedKey TIMEOUT = CommonUtils.createUniqueKey("timeout", null, Long.TYPE);
    public static final HashedKey LANGUAGE_TAG = CommonUtils.createUniqueKey("languageTag", null, String.class);
    public static final HashedKey CARD_VISIBLE = CommonUtils.createUniqueKey("cardVisible", null, Boolean.TYPE);
    public static final HashedKey LOGO_SYMBOL = CommonUtils.createUniqueKey("logoSymbol", null, String.class);

    /**
     * Private constructor, since the class only holds constants.
     */
    private MediaKeys() {
    }
}
