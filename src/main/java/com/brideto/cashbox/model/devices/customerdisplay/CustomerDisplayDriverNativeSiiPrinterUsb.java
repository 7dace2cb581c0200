package com.brideto.cashbox.model.devices.customerdisplay;

/**
 * Eine KD Klasse für den SII Bondrucker
 *
 */
public class CustomerDisplayDriverNativeSiiPrinterUsb extends CustomerDisplayDriverNativeSiiPrinterBase {

  /**
   * Creates a new Driver for a SII USB Printer.
   * 
   * @param printerAddress
   */
  public CustomerDisplayDriverNativeSiiPrinterUsb(String printerAddress) {
    super(printerAddress);
  }

  @Override
  public String getDriverType() {
    return "sii_usb";
  }

  @Override
  public void setScaleDisplayEnabled(boolean enabled, float customerDisplayScaleWidth, float customerDisplayScaleHight, int duration) {
    // Scale and display not supported
  }

  @Override
  public String trimAddress(String address) {
    // The address is returned unchanged, including null.
    return address;
  }


}
