/*
 * Reads printer replies from the CHD6800 serial line on its own thread. Each loop fetches the
 * driver's input stream, blocks in read and copies the bytes received into the driver's receive
 * buffer. That copy is made while holding the class-wide lock object the driver exposes, so any
 * reader of the buffer must take the same lock. A missing stream or an IOException ends the
 * thread, and so does an interrupt noticed between reads.
 */
package com.brideto.cashbox.model.devices.printer;

import app.files2.Utility;
import app.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thread zum Lesen von Daten über die serielle Schnittstelle, die vom Drucker zurückgemeldet werden.
 */
public final class PrinterCHD6800ReadThread extends Thread {
    public final PrinterDriverNativeCHD6800 driver;

    public PrinterCHD6800ReadThread(PrinterDriverNativeCHD6800 driver) {
        super();
        this.driver = driver;
    }

    @Override
    public final void run() {
        super.run();
        try {
            while (!this.isInterrupted()) {
                byte[] receiveBuffer = new byte[64];
                // The stream is fetched anew every round; once it returns null the thread ends
                // instead of retrying.
                InputStream inStream = PrinterDriverNativeCHD6800.getSerialInStream(driver);
                if (inStream == null) {
                    AppLogger.wtfTagged("Speedy", "PrinterDriverNativeCHD6800: read thread error! No input stream! Finish thread.");
                    return;
                }
                // Only the first lengthOrErrorCode bytes are copied. A return of 0 or -1 copies
                // nothing and another read follows at once.
                int lengthOrErrorCode = inStream.read(receiveBuffer);
                if (lengthOrErrorCode > 0) {
                    AppLogger.debugSpeedy("PrinterDriverNativeCHD6800 " + lengthOrErrorCode + " bytes received: " + Utility.bytesToHex(receiveBuffer));
                    synchronized (PrinterDriverNativeCHD6800.getDataReceiveBufferLockObject()) {
                        PrinterDriverNativeCHD6800.getDataReceiveBuffer(driver).write(receiveBuffer, 0, lengthOrErrorCode);
                    }
                }
            }
            AppLogger.debugSpeedy("PrinterDriverNativeCHD6800: read thread interrupted!");
        } catch (IOException ex) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeCHD6800: read thread error! " + ex.getClass().toString() + " " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
