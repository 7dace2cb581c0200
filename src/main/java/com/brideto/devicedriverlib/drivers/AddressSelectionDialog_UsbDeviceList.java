/*
 * Address picker dialog whose list comes from DeviceDriverUSB.setAddressListListener, called with
 * the dialog's context, the list callback and null as the third argument.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_UsbDeviceList extends AddressSelectionDialog_AbstractDeviceList {
    public AddressSelectionDialog_UsbDeviceList(Context context) {
        super(context);
    }
    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
        DeviceDriverUSB.setAddressListListener(context, addressListListener, null);
    }
}
