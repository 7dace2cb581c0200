package com.brideto.cashbox.model.devices.customerdisplay;

/**
 * Holds one address that answered the ping with a parseable response.
 */
public final class FoundDevice {

    /**
     * Network address of the device.
     */
    public String address;
    /**
     * Box name reported by the device's ping response.
     */
    public String boxName;

}
