/*
 * Listens for the printer SDK's default printer on behalf of a D3 Mini display driver. When the
 * printer arrives, the listener ends the driver's binding phase, stores the printer, then
 * initialises and wakes the LCD. An SDK failure is recorded as the driver's device status.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.enums.Command;

import java.util.List;

public final class PrinterReadyListener implements PrinterSdk.PrinterListen {
   public final CustomerDisplayDriverNativeSunmiD3Mini driver;

   public PrinterReadyListener(CustomerDisplayDriverNativeSunmiD3Mini driver) {
      this.driver = driver;
   }

   @Override
   public final void onDefPrinter(PrinterSdk.Printer printer) {
      // The binding flag is cleared and the printer stored before the LCD API is requested.
      CustomerDisplayDriverNativeSunmiD3Mini.getIsBinding(this.driver).set(false);
      CustomerDisplayDriverNativeSunmiD3Mini.getCurrentPrinter(this.driver).set(printer);

      try {
         LcdApi lcdApi = CustomerDisplayDriverNativeSunmiD3Mini.getApiOf(this.driver);
         // If there is no LCD API, no commands are sent and no error status is set.
         if (lcdApi != null) {
            lcdApi.config(Command.INIT);
            // INIT is sent before WAKE; if INIT throws, WAKE is skipped.
            lcdApi.config(Command.WAKE);
         }
      } catch (SdkException e) {
         this.driver.deviceStatus = CustomerDisplayDriverNativeSunmiD3Mini.createPrinterError(e);
      }
   }

   @Override
   public final void onPrinters(List printers) {
   }
}
