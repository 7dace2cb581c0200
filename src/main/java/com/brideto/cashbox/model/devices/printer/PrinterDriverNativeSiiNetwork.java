/*
 * Normalizes the device address for the network variant of the SII driver, whose type is
 * "sii_network". It returns null and stores an error in deviceStatus when the network manager
 * reports no connection or the address is empty. A null address also yields null but leaves the
 * status untouched.
 */
package com.brideto.cashbox.model.devices.printer;

import com.pepperm.cashbox.demo.R;

import app.network.NetworkManager;
import app.files2.Message2;

public class PrinterDriverNativeSiiNetwork extends PrinterDriverNativeSiiBase {

  public static final String DRIVER_TYPE = "sii_network";

  public PrinterDriverNativeSiiNetwork( String pDeviceAddress ) {
    super( pDeviceAddress );
  }

  @Override
  public String getDriverType() {
    return DRIVER_TYPE;
  }

  @Override
  public String trimAddress( final String pAddress ) {
    final NetworkManager networkManager = NetworkManager.getInstance();
    if( !networkManager.isConnected() ) {
      final Message2 message = Message2.newError();
      message.setResource( R.string.lbl_services_http_444 );
      deviceStatus = message;
      return null;
    }
    if( pAddress != null ) {
      if( pAddress.isEmpty() ) {
        final Message2 message = Message2.newError();
        message.setResource( R.string.txt_deviceAddressMissing );
        deviceStatus = message;
        return null;
      }
      String trimmedAddress = pAddress.trim();
      if( !trimmedAddress.startsWith( "//" ) ) {
        trimmedAddress = "//" + trimmedAddress;
      }
      return trimmedAddress;
    }
    else {
      return null;
    }
  }

}
