package device;

/**
 * The registry of the devices the app talks to; AppUtils.instance holds the shared one.
 */
public final class DeviceRegistry {
}
