/* Stand-in for the SUNMI printer SDK (printerx) of a device with a built-in printer and display (not on this machine): called members only. */
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.api.QueryApi;

import java.util.List;

/** Finds the device's printer; without printer hardware no printer is ever reported. */
public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** Asks for the default printer; the listener is called only when the device has one. */
    public void getPrinter(Context context, PrinterListen listener) throws SdkException {
    }

    public void destroy() {
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public interface Printer {
        LcdApi lcdApi() throws SdkException;

        QueryApi queryApi() throws SdkException;

        CashDrawerApi cashDrawerApi() throws SdkException;

        CommandApi commandApi() throws SdkException;
    }
}
