/*
 * Address dialog variant for a SII printer on USB: it offers no address list and no typed address,
 * getAddress always yields one fixed marker string, and convertToHumanReadable shows the stored
 * configuration's model with a USB suffix.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiUsb extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiUsb(Context context) {
        super(context);
    }

    @Override
    public boolean hasAddressList() {
        return false;
    }

    @Override
    public boolean hasAddress() {
        return false;
    }

    @Override
    public String getAddress() {
        // Overwrites any earlier selection with the fixed marker before the base class builds the
        // result.
        this.selectedAddress = "%%SII_USB%%";
        return super.getAddress();
    }

    @Override
    public void setAddressListListener(Context ctxt, Consumer<List<String>> addressListListener) {

    }

    @Override
    public String convertToHumanReadable(String address) {
        SiiPrinterConfig config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        boolean onlyWhitespaces = true;
        // Walks by code point rather than by char, so a surrogate pair is tested as one character;
        // an address that is empty or all whitespace yields "-".
        for (int i = 0, length = config.address.length(); i < length; ) {
            int c = config.address.codePointAt(i);
            if (!Character.isWhitespace(c)) {
                onlyWhitespaces = false;
                break;
            }
            i += Character.charCount(c);
        }
        if (onlyWhitespaces) {
            return "-";
        } else {
            return config.model + " | USB";
        }
    }

    @Override
    public String getDriverType() {
        return "sii_usb";
    }
}
