/*
 * Shows a device-address list for USB smartcard readers, filled by SmartcardReaderDriver_USBAcs
 * instead of a Bluetooth scan.
 */
package com.brideto.devicedriverlib.smartcards;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;

import java.util.List;
import java.util.function.Consumer;

public class AcsUsbSmartcardReaderAddressSelectionDialog extends AddressSelectionDialog_AbstractDeviceList{
    public  AcsUsbSmartcardReaderAddressSelectionDialog(Context context){
        super(context);
    }

    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
        // The driver pushes the address lists it finds into addressListListener.
        SmartcardReaderDriver_USBAcs.setAddressListListener(context, addressListListener);
    }
}
