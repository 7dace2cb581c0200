/*
 * Outcome of a device dialog; DeviceDriverBase starts at CANCELLED.
 */
package com.brideto.devicedriverlib.drivers;

public enum ResultCode {
    OK, CANCELLED;
}
