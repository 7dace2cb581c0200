/*
 * Shows a list of Bluetooth LE reader addresses, filled by a Bluetooth scan whose device names are
 * matched against "ACR".
 */
package com.brideto.devicedriverlib.smartcards;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import java.util.List;
import java.util.function.Consumer;

public class AcsBleSmartcardReaderAddressSelectionDialog extends AddressSelectionDialog_AbstractDeviceList{
    /**
     * Name filter passed to the BLE scan, so the dialog's list is limited to devices that match
     * this value.
     */
    private static final String ACS_DEVICE_NAME = "ACR";
    public  AcsBleSmartcardReaderAddressSelectionDialog(Context context){
        super(context);
    }
    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
        // Results reach the list through addressListListener.
        DeviceDriverBluetooth.setBleAddressListListener(context, addressListListener, ACS_DEVICE_NAME);
    }
}
