package com.brideto.devicedriverlib.printer;

/**
 * One job for the network print server: its id, the print data (empty for a status poll only)
 * and the name of the printer it goes to (may be empty).
 */
public final class PrintJob {
    public final String uuid;
    public final String data;
    public final String printerName;

    public PrintJob(String uuid, String data, String printerName) {
        this.uuid = uuid;
        this.data = data;
        this.printerName = printerName;
    }
}
