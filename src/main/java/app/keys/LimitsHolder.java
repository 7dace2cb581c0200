/*
 * Gives the minor-20 types role names as interface constants that every implementer inherits. Each
 * constant is the same object as the Limits field it copies, so a reference check against either
 * one matches.
 */
package app.keys;

import app.ProtocolVersion;

public interface LimitsHolder {
    /**
     * The shared Limits instance, the same object as Limits.DEFAULT and Limits.INSTANCE.
     */
    Limits limits = Limits.DEFAULT;

    // Configuration, login and admin message types (minor 20). AUTH is answered under
    // AUTH_REPLY, ADMIN under ADMIN_STORES and ADMIN_STORE.
    ProtocolVersion CONFIG = Limits.LIMIT_1000_20;
    ProtocolVersion ADMIN_CONFIG = Limits.LIMIT_1010_20;
    ProtocolVersion CONFIG_READ = Limits.LIMIT_1100_20;
    ProtocolVersion CONFIG_WRITE = Limits.LIMIT_1200_20;
    ProtocolVersion LOGIN = Limits.LIMIT_2000_20;
    ProtocolVersion LOGIN_CONFIG = Limits.LIMIT_2100_20;
    ProtocolVersion AUTH = Limits.LIMIT_3000_20;
    ProtocolVersion AUTH_REPLY = Limits.LIMIT_3010_20;
    ProtocolVersion SESSION = Limits.LIMIT_3100_20;
    ProtocolVersion ADMIN = Limits.LIMIT_4100_20;
    ProtocolVersion ADMIN_STORES = Limits.LIMIT_4200_20;
    ProtocolVersion ADMIN_STORE = Limits.LIMIT_4900_20;
    ProtocolVersion REMOTE_ADMIN = Limits.LIMIT_5000_20;
}
