/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx.api;

import com.sunmi.printerx.SdkException;

public interface CommandApi {
    void sendEscCommand(byte[] data) throws SdkException;
}
