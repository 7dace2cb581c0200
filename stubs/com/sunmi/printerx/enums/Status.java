/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx.enums;

/** Printer states that the app tells apart. */
public enum Status {
    READY,
    OFFLINE,
    ERR_PAPER_OUT,
    ERR_PRINTER_HOT
}
