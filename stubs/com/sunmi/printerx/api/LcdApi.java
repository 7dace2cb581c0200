/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx.api;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.enums.Command;

public interface LcdApi {
    void config(Command command) throws SdkException;

    void showDigital(String digits) throws SdkException;
}
