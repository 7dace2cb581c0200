package app.keys;

import app.network.CommonUtils;

/** Keys of the bundle that holds a protocol version. */
public final class VersionKeys {

    public static final HashedKey MAJOR = CommonUtils.createUniqueKey("major", null, Integer.TYPE);
    public static final HashedKey MINOR = CommonUtils.createUniqueKey("minor", null, Integer.TYPE);

    private VersionKeys() {
    }
}
