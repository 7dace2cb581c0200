/*
 * Creates, once at class load, the keys of a session's capabilities bundle, the bundle that
 * RootKeyRegistry.SESSION holds; nested groups such as limits, features, identifiers, brand, codes
 * and modes are PersistableBundle keys themselves.
 */
package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

/**
 * Keys of the capabilities bundle of a session with the payment service.
 */
public final class SessionKeys {

    /**
     * The flags here use the boxed Boolean.class, unlike the Boolean.TYPE keys of MediaKeys and
     * StoreKeys.ACTIVE.
     */
    public static final HashedKey BoolKeyA = CommonUtils.createUniqueKey("persistCapabilities", null, Boolean.class);
    public static final HashedKey BoolKeyB = CommonUtils.createUniqueKey("persistSecrets", null, Boolean.class);
    public static final HashedKey BundleKeyC = CommonUtils.createUniqueKey("limits", null, PersistableBundle.class);
    public static final HashedKey BundleKeyD = CommonUtils.createUniqueKey("features", null, PersistableBundle.class);
    public static final HashedKey PlainKeyE = CommonUtils.createUniqueKey("defaultIdentifier", null, String.class);
    public static final HashedKey BundleKeyF = CommonUtils.createUniqueKey("identifiers", null, PersistableBundle.class);
    public static final HashedKey StringArrayKeyG = CommonUtils.createUniqueKey("gatewayTags", null, String[].class);
    public static final HashedKey StringArrayKeyH = CommonUtils.createUniqueKey("currencyCodes", null, String[].class);
    public static final HashedKey StringArrayKeyI = CommonUtils.createUniqueKey("localeTags", null, String[].class);
    public static final HashedKey BundleKeyJ = CommonUtils.createUniqueKey("brand", null, PersistableBundle.class);
    public static final HashedKey BundleKeyK = CommonUtils.createUniqueKey("codes", null, PersistableBundle.class);
    /**
     * Channels is the only int[] key in this group.
     */
    public static final HashedKey IntArrayKeyL = CommonUtils.createUniqueKey("channels", null, int[].class);
    public static final HashedKey StringArrayKeyM = CommonUtils.createUniqueKey("cardTypes", null, String[].class);
    public static final HashedKey BundleKeyN = CommonUtils.createUniqueKey("modes", null, PersistableBundle.class);
    /**
     * Another boxed type, Integer.class, as is the Long of timeout below.
     */
    public static final HashedKey IntKeyO = CommonUtils.createUniqueKey("bundleSecret", null, Integer.class);
    /**
     * The name "timeout" also appears in MediaKeys.TIMEOUT, typed Long.TYPE, and in
     * PayloadKeys.TIMEOUT_KEY; the value types differ.
     */
    public static final HashedKey LongKeyP = CommonUtils.createUniqueKey("timeout", null, Long.class);

    /**
     * No instances, since the class only holds the keys.
     */
    private SessionKeys() {
    }
}
