/*
 * Print-server driver identical to its parent, except that jobs are formatted with
 * StarFormatHelper.
 */
package com.brideto.devicedriverlib.printer;

public class PrinterDriverNetworkPrintServerStar extends PrinterDriverNetworkPrintServer {
    public PrinterDriverNetworkPrintServerStar(String address) {
        super(address);
    }
    
    @Override
    public FormatHelper getFormatHelper() {
        return StarFormatHelper.getInstance();
    }
}
