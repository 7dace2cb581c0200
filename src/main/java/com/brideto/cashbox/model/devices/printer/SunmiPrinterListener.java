/*
 * Callback from the Sunmi printer SDK. When a default printer is reported, it stores the printer,
 * ends binding, writes all queued jobs, then runs any drawer kick-out that was requested while
 * binding.
 */
package com.brideto.cashbox.model.devices.printer;

import com.sunmi.printerx.PrinterSdk;

import java.util.List;

public final class SunmiPrinterListener implements PrinterSdk.PrinterListen {
  public final PrinterDriverNativeSunmiGeneric driver;

  public SunmiPrinterListener(PrinterDriverNativeSunmiGeneric driver) {
    this.driver = driver;
  }

  @Override
  public final void onDefPrinter(PrinterSdk.Printer printer) {
    driver.isBinding.set(false);
    driver.currentPrinter.set(printer);

    // write all queued jobs to the printer
    byte[] nextJob = driver.printQueue.poll();
    while(nextJob != null) {
      driver.deviceStatus = driver.writeToPrinter(printer, nextJob);
      nextJob = driver.printQueue.poll();
    }

    // The pending kick-out runs after the print jobs, and its flag and printer are cleared
    // afterwards.
    if(driver.kickoutQueued) {
      driver.kickoutDrawer(driver.kickoutQueuedPrinter);
      driver.kickoutQueued = false;
      driver.kickoutQueuedPrinter = null;
    }
  }

  @Override
  public final void onPrinters(List<PrinterSdk.Printer> list) {
  }
}
