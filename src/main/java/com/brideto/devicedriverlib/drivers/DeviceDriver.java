/*
 * Base class for device drivers. It holds an address that is never null, a status message, and a
 * static cache that hands out one driver per class, or one per class and address when the type
 * requires an address. getBufferedInstance returns a cached match, or else builds the driver class
 * through its single-String constructor and caches the result. A null type or a failed
 * construction yields an uncached DeviceDriverDummy. Subclasses override disconnect, readData,
 * writeReadData and isLocalAccess, and shutdown delegates to disconnect.
 */
package com.brideto.devicedriverlib.drivers;

import app.files2.Message2;
import app.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceDriver {
    protected final String deviceAddress;
    public Message2 deviceStatus;

    /**
     * Process-wide cache; the shown code only adds entries and never removes them.
     */
    private static final List<DeviceDriver> deviceDriverList;

    static {
        deviceDriverList = new ArrayList<>();
    }

    public DeviceDriver(String deviceAddress) {
        this.deviceStatus = new Message2();
        // A null address becomes "", so the cache comparison below never meets null.
        this.deviceAddress = deviceAddress != null ? deviceAddress : "";
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public static DeviceDriver getBufferedInstance(DriverType driverType, String deviceAddress) {
        if (driverType == null) {
            AppLogger.wtf("DeviceDriver.getBufferedInstance: no enum given, return dummy instance");
            return new DeviceDriverDummy("");
        }
        Class<? extends DeviceDriver> driverClass = driverType.getDriverClass();
        String address = deviceAddress != null ? deviceAddress : "";

        // Return cached driver if it matches the type and (if required) the address
        for (DeviceDriver driver : deviceDriverList) {
            if (driverClass.equals(driver.getClass())) {
                // if driver requires no address, or address matches, then return cached one
                if (!driverType.requiresAddress() || address.equals(driver.deviceAddress)) {
                    return driver;
                }
            }
        }

        // Otherwise create a new one
        try {
            // The driver class must have a public constructor taking one String. Without it, the
            // exception path returns a dummy that is not cached.
            Constructor<? extends DeviceDriver> constructor = driverClass.getConstructor(String.class);
            DeviceDriver newDriver = constructor.newInstance(address);
            deviceDriverList.add(newDriver);
            return newDriver;
        } catch (Exception e) {
            AppLogger.wtfException("DeviceDriver.getBufferedInstance: error when creating device driver " + driverClass.getName() + ".", e);
            return new DeviceDriverDummy("");
        }
    }

    public Message2 getDeviceStatus() {
        return this.deviceStatus;
    }

    public void shutdown() {
        disconnect();
    }

    public void disconnect() {
    }

    public boolean isLocalAccess() {
        return false;
    }

    /**
     * The base returns null for "no data"; drivers that can read override this and the method
     * below.
     */
    public ByteArrayOutputStream readData(int timeoutInSeconds) {
        return null;
    }

    public ByteArrayOutputStream writeReadData(byte[] bytes, int timeoutInSeconds, boolean isHexString) {
        return null;
    }
}
