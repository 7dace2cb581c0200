package app.keys;

import app.ProtocolVersion;

/**
 * The message types whose content the remote request router's marshaller reads and writes, named
 * by what they carry: login credentials, a list of stores, one store, an auth result, the config
 * actions, a session reference and a config read check.
 */
public final class MessageTypes {
    public static final ProtocolVersion List_CREDENTIALS = LimitsHolder.LOGIN;
    public static final ProtocolVersion List_LIST = LimitsHolder.ADMIN_STORES;
    public static final ProtocolVersion List_SINGLE = LimitsHolder.ADMIN_STORE;
    public static final ProtocolVersion List_RESULT = LimitsHolder.AUTH_REPLY;
    public static final ProtocolVersion List_ACTION = LimitsHolder.CONFIG;
    public static final ProtocolVersion List_NONE = LimitsHolder.SESSION;
    public static final ProtocolVersion List_ACTION_CHECK = LimitsHolder.CONFIG_READ;

    private MessageTypes() {
    }
}
