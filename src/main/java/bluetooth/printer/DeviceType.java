package bluetooth.printer;

/**
 * The kind of device behind a TCP printer connection. 0 is an unknown device; a known device
 * type answers on the LAN quickly, so its connect gets the short timeout.
 */
public final class DeviceType {

    public static final int UNKNOWN = 0;

    private DeviceType() {
    }

    public static boolean usesShortTimeout(int deviceType) {
        return deviceType != UNKNOWN;
    }
}
