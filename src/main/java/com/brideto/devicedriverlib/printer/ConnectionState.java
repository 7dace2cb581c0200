/*
 * Connection stage of a driver; JPosPrinterHelper.connect() sets CONNECTED.
 */
package com.brideto.devicedriverlib.printer;

public enum ConnectionState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
}
