/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx.enums;

/** Commands for the customer display. */
public enum Command {
    INIT,
    WAKE,
    CLEAR
}
