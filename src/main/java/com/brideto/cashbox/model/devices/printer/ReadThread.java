/*
 * Background loop for the RK3188 driver that reads serial input in chunks of up to 64 bytes and
 * appends them to the driver's receive buffer. It runs until the thread is interrupted. It returns
 * early when the driver has no input stream or when a read throws IOException.
 */
package com.brideto.cashbox.model.devices.printer;

import java.io.IOException;

import app.files2.Utility;
import app.log.AppLogger;

public final class ReadThread extends Thread {
  public final PrinterDriverNativeRK3188 driver;

  public ReadThread(PrinterDriverNativeRK3188 d) {
    driver = d;
  }

  @Override
  public final void run() {
    super.run();

    while(!isInterrupted()) {
      try {
        byte[] buffer = new byte[64];
        if(PrinterDriverNativeRK3188.getSerialInStream(driver) == null) {
          AppLogger.wtfTagged("Speedy",
              "PrinterDriverNativeRK3188: read thread error! No input stream! Finish thread.");
          return;
        }
        // Only the first count bytes are appended. A read returning 0 or -1 appends nothing, and
        // the loop reads again.
        int count = PrinterDriverNativeRK3188.getSerialInStream(driver).read(buffer);
        if(count > 0) {
          AppLogger.debugSpeedy("PrinterDriverNativeRK3188 " + count + " bytes received: " +
              Utility.bytesToHex(buffer));
          synchronized(PrinterDriverNativeRK3188.getDataReceiveBufferLockObject()) {
            PrinterDriverNativeRK3188.getDataReceiveBuffer(driver).write(buffer, 0, count);
          }
        }
      } catch(IOException e) {
        AppLogger.wtfTagged("Speedy",
            "PrinterDriverNativeRK3188: read thread error! " + e.getClass().toString() + " " +
                e.getMessage());
        e.printStackTrace();

        return;
      }
    }
    AppLogger.debugSpeedy("PrinterDriverNativeRK3188: read thread interrupted!");
  }
}
