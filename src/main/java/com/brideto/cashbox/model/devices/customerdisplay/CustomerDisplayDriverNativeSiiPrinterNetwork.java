/*
 * A network variant of the SII customer display, reporting driver type `sii_network`; it requires
 * connectivity and normalizes the address to start with `//`.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.network.NetworkManager;

/**
 * Eine KD Klasse für den SII Bondrucker
 *
 */
public class CustomerDisplayDriverNativeSiiPrinterNetwork extends CustomerDisplayDriverNativeSiiPrinterBase {

  /**
   * Creates a new Driver for a SII Network Printer.
   *
   * @param printerAddress
   */
  public CustomerDisplayDriverNativeSiiPrinterNetwork(String printerAddress) {
    super(printerAddress);
  }
  
  @Override
  public String getDriverType() {
    return "sii_network";
  }
  
  @Override
  public void setScaleDisplayEnabled(boolean enabled, float customerDisplayScaleWidth, float customerDisplayScaleHight, int duration) {
    // Scale and display not supported
  }

  @Override
  public String trimAddress(String address) {
    // Connectivity is checked first, so while offline even a valid address produces an error
    // status and null.
    if (!NetworkManager.getInstance().isConnected()) {
      Message2 message = Message2.newError();
      message.setResource(R.string.lbl_services_http_444);
      deviceStatus = message;
      return null;
    }
    if (address != null) {
      // Only a truly empty string is rejected; whitespace survives this check and is then trimmed
      // to empty, giving `//`.
      if (address.isEmpty()) {
        Message2 message = Message2.newError();
        message.setResource(R.string.txt_deviceAddressMissing);
        deviceStatus = message;
        return null;
      }

      address = address.trim();
      if (!address.startsWith("//")) {
        address = "//" + address;
      }
      return address;
    }

    // A null address returns null without setting a device status.
    return null;
  }
}
