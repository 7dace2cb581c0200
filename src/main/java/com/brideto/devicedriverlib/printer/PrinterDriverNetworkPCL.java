/*
 * Prints text on a network printer as PCL: writeData builds the PCL bytes with PclBuilder, sends
 * them over the inherited network connection and disconnects after each job. A stored pause
 * between jobs is enforced by sleeping, timed from lastWriteMillis. Status checks and drawer
 * kick-out do nothing, and the drawer always reports closed.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import utils.ThreadUtils;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkPCL extends DeviceDriverNetwork implements PrinterDevice {
    private long lastWriteMillis = 0;

    public PrinterDriverNetworkPCL(String address) {
        super(address);
    }
    
    /**
     * Defaults autoClose to true, so the print pause applies.
     */
    public void writeData(PrinterConnection printerSettings, ByteArrayMap printJob, String text) {
        writeData(printerSettings, printJob, text, true);
    }

    @Override
    public void writeData(PrinterConnection printerSettings, ByteArrayMap printJob, String text, boolean autoClose) {
        new ByteArrayOutputStream();

        // Null or empty text sends nothing and leaves the connection untouched.
        if (text != null && text.length() != 0) {
            // The pause applies only with autoClose and a positive printPause; the settings must
            // be a Printer2 here or the cast fails.
            if (printerSettings != null && ((app.cashbox.data.Printer2) printerSettings).printPause > 0 && autoClose) {
                long delayMillis = ((app.cashbox.data.Printer2) printerSettings).printPause * 1000;
                // For example, printPause 2 gives a delay of 2000 ms; if the last write was 500 ms
                // ago, 500 - 2000 = -1500, so it sleeps 1500 ms.
                long sleepMillis = System.currentTimeMillis() - lastWriteMillis - delayMillis;
                if (sleepMillis < 0) {
                    ThreadUtils.sleep(-sleepMillis);
                }
                lastWriteMillis = System.currentTimeMillis();
            }

            byte[] data = new PclBuilder().build(printerSettings, text).toByteArray();
            super.writeReadData(data, 0, true);
            disconnect();
        }
    }

    @Override
    public void checkDeviceStatus(PrinterConnection printerSettings) {
    }

    @Override
    public void kickoutDrawer(PrinterConnection printerSettings) {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printerSettings) {
        return false;
    }
}
