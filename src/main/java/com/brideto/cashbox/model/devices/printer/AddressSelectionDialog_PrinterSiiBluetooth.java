/*
 * Configures the shared printer dialog for Bluetooth: an address is always required and is picked
 * from a list, with DeviceDriverBluetooth handling the list listener.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiBluetooth extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiBluetooth(Context context) {
        super(context);
    }

    @Override
    public boolean hasAddress() {
        return true;
    }

    @Override
    public boolean hasAddressList() {
        return true;
    }

    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> callback) {
        // The list consumer is passed on to DeviceDriverBluetooth together with the context.
        DeviceDriverBluetooth.setAddressListListener(context, callback);
    }

    @Override
    public String getDriverType() {
        // Type tag stored in and read from the configuration string for this variant.
        return "sii_bluetooth";
    }
}
