package app.keys;

import app.network.CommonUtils;

/**
 * Keys of the time bundle with which the payment service synchronises its clock.
 */
public final class SyncKeys {

    public static final HashedKey PlainKeyA = CommonUtils.createUniqueKey("text", null, String.class);
    public static final HashedKey ObjectKeyB = CommonUtils.createUniqueKey("sign", null, Object.class);
    public static final HashedKey LongKeyC = CommonUtils.createUniqueKey("time", null, Long.TYPE);

    private SyncKeys() {
    }
}
