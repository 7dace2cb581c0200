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
     * When false, getBufferedInstance reuses one driver per class for any address.
     */
    boolean requiresAddress();
    Class getConfigClass();
    Class getDriverClass();
}
