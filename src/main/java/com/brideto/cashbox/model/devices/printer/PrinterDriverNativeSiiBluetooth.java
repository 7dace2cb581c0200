/*
 * Bluetooth variant of the Sii base driver: it tags its stored configuration with DRIVER_TYPE and
 * uses the trimmed text before the first slash as the printer address.
 */
package com.brideto.cashbox.model.devices.printer;

import app.files2.Message2;
import app.log.AppLogger;

import com.pepperm.cashbox.demo.R;

/**
 * Driver implementation class for Seiko Instruments printers connected via Bluetooth.
 *
 */
public class PrinterDriverNativeSiiBluetooth extends PrinterDriverNativeSiiBase {
  public static final String DRIVER_TYPE = "sii_bluetooth";

  public PrinterDriverNativeSiiBluetooth(String address) {
    super(address);
  }

  @Override
  public String trimAddress(String ip) {
    // Example: " dev-01 /note" gives "dev-01". Input made only of slashes, such as "/", splits
    // into an empty array and sets the address-missing status; null returns null without touching
    // the status.
    if (ip != null) {
      String[] split = ip.split("/");
      if (split.length >= 1) {
        String ip2 = split[0];
        if (ip2 != null) {
          return ip2.trim();
        }
      }
      Message2 status = Message2.newError();
      status.setResource(R.string.txt_deviceAddressMissing);
      deviceStatus = status;
      AppLogger.wtfTagged("Speedy", "PrinterDriverNativeSiiBluetooth.connect: address '" + ip + "' is empty or invalid.");
    }
    return null;
  }

  @Override
  public String getDriverType() {
    return DRIVER_TYPE;
  }
}
