package app.settings3;

/**
 * A device listed in the license data: its app installation id, device id and description.
 */
public final class LicensedDevice {
    public String appUuid;
    public String deviceId;
    public String deviceDesc;

    @Override
    public String toString() {
        return deviceDesc + " (" + deviceId + ")";
    }
}
