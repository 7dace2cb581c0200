package com.brideto.devicedriverlib.drivers;

/**
 * The driver of the "no device" choice: it holds its address and talks to no device.
 */
public class DeviceDriverDummy extends DeviceDriver {

    public DeviceDriverDummy(String deviceAddress) {
        super(deviceAddress);
    }
}
