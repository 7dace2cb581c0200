package app.keys;

import app.network.CommonUtils;

/**
 * Keys of the bundle that carries a status of the payment service: a code and a message.
 */
public final class StatusKeys {

    public static final HashedKey CODE = CommonUtils.createUniqueKey("code", null, Integer.TYPE);
    public static final HashedKey MESSAGE = CommonUtils.createUniqueKey("message", null, String.class);

    private StatusKeys() {
    }
}
