/*
 * Address picker dialog that fills its list through DeviceDriverBluetooth.setAddressListListener,
 * passing the context and the callback that receives the loaded addresses.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_BluetoothDeviceList extends AddressSelectionDialog_AbstractDeviceList {
    public AddressSelectionDialog_BluetoothDeviceList(Context context) {
        super(context);
    }
    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
        DeviceDriverBluetooth.setAddressListListener(context, addressListListener);
    }
}
