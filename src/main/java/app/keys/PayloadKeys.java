package app.keys;

import app.network.CommonUtils;

/**
 * Keys of an encrypted command payload bundle: the command's name, its tag, the timeout and the
 * payload bytes.
 */
public abstract class PayloadKeys {
    public static final HashedKey NAME_KEY = CommonUtils.createUniqueKey("name", ProfileRegistry.KeySet, String.class);
    public static final HashedKey TAG_KEY = CommonUtils.createUniqueKey("tag", ProfileRegistry.KeySet, String.class);
    public static final HashedKey TIMEOUT_KEY = CommonUtils.createUniqueKey("timeout", ProfileRegistry.KeySet, Long.class);
    public static final HashedKey PAYLOAD_KEY = CommonUtils.createUniqueKey("payload", ProfileRegistry.KeySet, byte[].class);
}
