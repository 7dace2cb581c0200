/*
 * Describes one kind of device driver: its identity, label, usability, settings, and the classes
 * used as its service, config and driver. All four id-style defaults return getDriverId, and
 * getCapabilities returns getSettings.
 */
package com.brideto.devicedriverlib.drivers;

public interface DriverType {
    String getDriverId();
    String getLabel();
    String getDescription();
    boolean isUsable();
    Object getSettings();
    Class getServiceClass();
    boolean isPortBased();
    /**
     * DeviceDriver.getBufferedInstance uses this to decide whether cached drivers must also match
     * by address.
     */
    boolean requiresAddress();
    Class getConfigClass();
    /**
     * Must name a DeviceDriver subclass with a public single-String constructor, or
     * getBufferedInstance falls back to a dummy.
     */
    Class getDriverClass();

    default String getDriverName() {
        return getDriverId();
    }

    default String getConfigKey() {
        return getDriverId();
    }

    default String getId() {
        return getDriverId();
    }

    default String getKey() {
        return getDriverId();
    }

    default Object getCapabilities() {
        return getSettings();
    }
}
