/*
 * Configures the shared printer dialog for network printers: an address is required and is typed
 * into a text field rather than chosen from a list.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiNetwork extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiNetwork(Context context) {
        super(context);
    }

    @Override
    public boolean hasAddress() {
        return true;
    }

    @Override
    public boolean hasAddressList() {
        return false;
    }

    @Override
    public void setAddressListListener(Context context, Consumer<List<String>> callback) {}

    @Override
    public String getDriverType() {
        return "sii_network";
    }
}
