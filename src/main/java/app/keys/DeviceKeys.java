package app.keys;

import app.network.CommonUtils;

/**
 * Bundle keys describing the host the payment app is called from: the device and the component
 * (class, package) and action of the call.
 */
public final class DeviceKeys {

    public static final HashedKey DEVICE = CommonUtils.createUniqueKey("deviceId", null, String.class);
    public static final HashedKey CLASS_NAME = CommonUtils.createUniqueKey("className", null, String.class);
    public static final HashedKey PACKAGE_NAME = CommonUtils.createUniqueKey("packageName", null, String.class);
    public static final HashedKey ACTION = CommonUtils.createUniqueKey("action", null, String.class);

    private DeviceKeys() {
    }
}
