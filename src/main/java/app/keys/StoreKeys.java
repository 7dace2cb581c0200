/*
 * Creates, once at class load, the keys of a store bundle: mostly String fields for ids, address
 * and contact data, plus the active and testMode flags and an int value.
 */
package app.keys;

import app.network.CommonUtils;

/**
 * Keys of the bundle that describes a store (a merchant's shop) of the payment service.
 */
public final class StoreKeys {

    public static final HashedKey ID = CommonUtils.createUniqueKey("id", null, String.class);
    /**
     * id, storeId, merchantId and acquirerStoreId are four separate keys, not aliases of one
     * another.
     */
    public static final HashedKey STORE_ID = CommonUtils.createUniqueKey("storeId", null, String.class);
    public static final HashedKey MERCHANT_ID = CommonUtils.createUniqueKey("merchantId", null, String.class);
    public static final HashedKey ACQUIRER_STORE_ID = CommonUtils.createUniqueKey("acquirerStoreId", null, String.class);
    public static final HashedKey NAME = CommonUtils.createUniqueKey("name", null, String.class);
    /**
     * The name "code" is typed String here but Integer.TYPE in StatusKeys.CODE.
     */
    public static final HashedKey CODE = CommonUtils.createUniqueKey("code", null, String.class);
    public static final HashedKey STREET = CommonUtils.createUniqueKey("street", null, String.class);
    public static final HashedKey ZIP = CommonUtils.createUniqueKey("zip", null, String.class);
    /**
     * ZIP_CODE is the same object as ZIP, so both names read and write the "zip" entry.
     */
    public static final HashedKey ZIP_CODE = ZIP;
    public static final HashedKey CITY = CommonUtils.createUniqueKey("city", null, String.class);
    public static final HashedKey REGION = CommonUtils.createUniqueKey("region", null, String.class);
    public static final HashedKey COUNTRY = CommonUtils.createUniqueKey("country", null, String.class);
    public static final HashedKey COUNTRY_CODE = CommonUtils.createUniqueKey("countryCode", null, String.class);
    public static final HashedKey CURRENCY = CommonUtils.createUniqueKey("currency", null, String.class);
    public static final HashedKey PHONE = CommonUtils.createUniqueKey("phone", null, String.class);
    public static final HashedKey EMAIL = CommonUtils.createUniqueKey("email", null, String.class);
    public static final HashedKey TIMEZONE = CommonUtils.createUniqueKey("timeZone", null, String.class);
    /**
     * ACTIVE takes primitive Boolean.TYPE, while TEST_MODE below takes the boxed Boolean.class.
     */
    public static final HashedKey ACTIVE = CommonUtils.createUniqueKey("active", null, Boolean.TYPE);
    public static final HashedKey TEST_MODE = CommonUtils.createUniqueKey("testMode", null, Boolean.class);
    /**
     * The name "value" is reused: InputKeys.IntKeyA uses it with Integer.TYPE and
     * ProfileRegistry.ObjectKeyB with Object.class.
     */
    public static final HashedKey INT_VALUE = CommonUtils.createUniqueKey("value", null, Integer.TYPE);

    private StoreKeys() {
    }
}
