/*
 * Collects bytes that the H14 printer sends back over its serial line. The thread loops until
 * interrupted, reading up to 64 bytes at a time from the driver's input stream. Each chunk
 * received is appended to the driver's receive buffer under the lock object the driver class
 * provides, so buffer readers must synchronise on that same object. The thread ends early if no
 * input stream is available or if reading throws an IOException.
 */
package com.brideto.cashbox.model.devices.printer;

import app.files2.Utility;
import app.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thread zum Lesen von Daten über die serielle Schnittstelle, die vom Drucker zurückgemeldet werden.
 */
public final class PrinterH14ReadThread extends Thread {
    public final PrinterDriverNativeH14 driver;

    public PrinterH14ReadThread(PrinterDriverNativeH14 driver) {
        super();
        this.driver = driver;
    }

    @Override
    public final void run() {
        super.run();
        try {
            while (!this.isInterrupted()) {
                byte[] receiveBuffer = new byte[64];

                // Asking the driver for its stream each round means a stream that becomes null
                // ends the thread.
                InputStream inStream = PrinterDriverNativeH14.getSerialInStream(driver);
                if (inStream == null) {
                    AppLogger.wtfTagged("Speedy", "PrinterDriverNativeH14: read thread error! No input stream! Finish thread.");
                    return;
                }

                // read blocks until data arrives. Any result of 0 or below appends nothing, and
                // the loop reads again; the hex log always shows the full 64-byte buffer.
                int lengthOrErrorCode = inStream.read(receiveBuffer);
                if (lengthOrErrorCode > 0) {
                    AppLogger.debugSpeedy("PrinterDriverNativeH14 " + lengthOrErrorCode + " bytes received: " + Utility.bytesToHex(receiveBuffer));
                    synchronized (PrinterDriverNativeH14.getDataReceiveBufferLockObject()) {
                        PrinterDriverNativeH14.getDataReceiveBuffer(driver).write(receiveBuffer, 0, lengthOrErrorCode);
                    }
                }
            }
            AppLogger.debugSpeedy("PrinterDriverNativeH14: read thread interrupted!");
        } catch (IOException ex) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeH14: read thread error! " + ex.getClass().toString() + " " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
