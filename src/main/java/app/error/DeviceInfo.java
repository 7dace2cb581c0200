package app.error;

/**
 * A device found while searching (e.g. a Bluetooth printer), by its address.
 */
public class DeviceInfo {

    public String address;
}
