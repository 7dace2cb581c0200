/*
 * A Bluetooth variant of the SII customer display, reporting driver type `sii_bluetooth` and
 * reducing the address to the part before the first slash.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.log.AppLogger;

/**
 * Eine KD Klasse für den SII Bondrucker
 *
 */
public class CustomerDisplayDriverNativeSiiPrinterBluetooth extends CustomerDisplayDriverNativeSiiPrinterBase {

  /**
   * Creates a new Driver for a SII Bluetooth Printer.
   *
   * @param printerAddress
   */
  public CustomerDisplayDriverNativeSiiPrinterBluetooth(String printerAddress) {
    super(printerAddress);
  }

  @Override
  public String getDriverType() {
    return "sii_bluetooth";
  }

  @Override
  public void setScaleDisplayEnabled(boolean enabled, float customerDisplayScaleWidth, float customerDisplayScaleHight, int duration) {
    // Scale and display not supported
  }

  @Override
  public String trimAddress(String address) {
    if (address != null) {
      // Splitting `ABC/xyz` gives `ABC`, and an address without a slash is only trimmed.
      String[] addressParts = address.split("/");
      // The array is empty only for an address made up solely of slashes, such as `/`; an empty
      // address yields an empty string rather than this error.
      if (addressParts.length >= 1 && addressParts[0] != null) {
        return addressParts[0].trim();
      } else {
        Message2 message = Message2.newError();
        message.setResource(R.string.txt_deviceAddressMissing);
        deviceStatus = message;
        AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBluetooth.trimAddress: address '" + address + "' is empty or invalid.");
      }
    }
    // A null address returns null without setting a device status.
    return null;
  }
}
