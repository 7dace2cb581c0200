/*
 * Provides the USB variant of the SII driver, whose type is "sii_usb"; it returns the device
 * address unchanged, including null or empty values, and makes no connection check.
 */
package com.brideto.cashbox.model.devices.printer;

/**
 * Printer driver for local printing via SII over USB.
 */
public class PrinterDriverNativeSiiUsb extends PrinterDriverNativeSiiBase {

  public static final String DRIVER_TYPE = "sii_usb";

  public PrinterDriverNativeSiiUsb( String pDeviceAddress ) {
    super( pDeviceAddress );
  }

  @Override
  public String getDriverType() {
    return DRIVER_TYPE;
  }

  @Override
  public String trimAddress( final String pAddress ) {
    return pAddress;
  }

}
