package com.brideto.devicedriverlib.printer;

/**
 * Describes the connection to a printer device.
 */
public interface PrinterConnection {
}
