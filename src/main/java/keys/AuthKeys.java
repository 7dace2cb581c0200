/*
 * Holds the three login credential keys as constants, each created once when the class is loaded,
 * from its name and String as its value type.
 */
package keys;

import app.keys.HashedKey;
import app.network.CommonUtils;

/**
 * Bundle keys of the credentials sent for a login.
 */
public final class AuthKeys {

    public static final HashedKey USERNAME = CommonUtils.createUniqueKey("username", null, String.class);
    public static final HashedKey PASSWORD = CommonUtils.createUniqueKey("password", null, String.class);
    public static final HashedKey TOKEN = CommonUtils.createUniqueKey("token", null, String.class);

    private AuthKeys() {
    }
}
