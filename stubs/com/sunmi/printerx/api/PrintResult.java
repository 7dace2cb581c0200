/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx.api;

/** Receives the outcome of a printer job. */
public abstract class PrintResult {
    public abstract void onResult(int code, String msg);
}
