/*
 * Builds the bundle keys for the calling app's identity once, when the class loads; each passes
 * null as its set, where PayloadKeys passes ProfileRegistry.KeySet.
 */
package app.keys;


import app.network.CommonUtils;

/**
 * Bundle keys describing the calling app to the payment app.
 */
public final class AppKeys {

    public static final HashedKey ID = CommonUtils.createUniqueKey("appId", null, String.class);
    public static final HashedKey NAME = CommonUtils.createUniqueKey("appName", null, String.class);
    /**
     * CODES is the only key here whose value is an array, int[].
     */
    public static final HashedKey CODES = CommonUtils.createUniqueKey("appCodes", null, int[].class);
    public static final HashedKey PLATFORM = CommonUtils.createUniqueKey("platform", null, String.class);
    public static final HashedKey ENVIRONMENT = CommonUtils.createUniqueKey("environment", null, String.class);
    public static final HashedKey DETAILS = CommonUtils.createUniqueKey("details", null, String.class);

    private AppKeys() {
    }
}
