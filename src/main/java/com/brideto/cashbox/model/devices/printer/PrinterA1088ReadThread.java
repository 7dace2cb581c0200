/*
 * Background reader for the A1088 printer's serial line. It blocks on the driver's input stream
 * and appends whatever arrives to the driver's receive buffer, where printer replies collect. Each
 * append is made under the driver class's shared lock object, so any code reading that buffer must
 * take the same lock. The thread stops when interrupted, on an IOException, or when the driver has
 * no input stream.
 */
package com.brideto.cashbox.model.devices.printer;

import app.files2.Utility;
import app.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thread zum Lesen von Daten über die serielle Schnittstelle, die vom Drucker zurückgemeldet werden.
 */
public final class PrinterA1088ReadThread extends Thread {
    public final PrinterDriverNativeA1088 driver;

    public PrinterA1088ReadThread(PrinterDriverNativeA1088 driver) {
        super();
        this.driver = driver;
    }

    @Override
    public final void run() {
        super.run();
        try {
            while (!this.isInterrupted()) {
                // A fresh 64-byte buffer is used per read. The hex log prints all 64 bytes, not
                // only the ones received.
                byte[] receiveBuffer = new byte[64];

                InputStream inStream = PrinterDriverNativeA1088.getSerialInStream(driver);
                if (inStream == null) {
                    AppLogger.wtfTagged("Speedy", "PrinterDriverNativeA1088: read thread error! No input stream! Finish thread.");
                    return;
                }

                // read blocks until data arrives. A result of 0 or -1 writes nothing, and the loop
                // reads again.
                int lengthOrErrorCode = inStream.read(receiveBuffer);
                if (lengthOrErrorCode > 0) {
                    AppLogger.debugSpeedy("PrinterDriverNativeA1088 " + lengthOrErrorCode + " bytes received: " + Utility.bytesToHex(receiveBuffer));
                    synchronized (PrinterDriverNativeA1088.getDataReceiveBufferLockObject()) {
                        PrinterDriverNativeA1088.getDataReceiveBuffer(driver).write(receiveBuffer, 0, lengthOrErrorCode);
                    }
                }
            }
            AppLogger.debugSpeedy("PrinterDriverNativeA1088: read thread interrupted!");
        } catch (IOException ex) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeA1088: read thread error! " + ex.getClass().toString() + " " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
