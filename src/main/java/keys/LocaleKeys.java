package keys;

import app.keys.HashedKey;
import app.network.CommonUtils;

/**
 * Keys of the bundle that describes a locale: its id, name, language tag and country.
 */
public final class LocaleKeys {
    public static final HashedKey ID = CommonUtils.createUniqueKey("id", null, String.class);
    public static final HashedKey NAME = CommonUtils.createUniqueKey("name", null, String.class);
    public static final HashedKey LANGUAGE_TAG = CommonUtils.createUniqueKey("languageTag", null, String.class);
    public static final HashedKey COUNTRY = CommonUtils.createUniqueKey("country", null, String.class);

    private LocaleKeys() {
    }
}
