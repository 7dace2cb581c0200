/*
 * Copies an edited field's text into a dialog once editing finishes; the other two TextWatcher
 * callbacks do nothing. Type 0 sets the selected IP address and type 1 the selected PIN on a
 * PrinterDriverKitchenMonitor_AddressSelectionDialog. Any other type writes selectedAddress on an
 * AddressSelectionDialog_PrinterSiiAbstract. The target is cast according to type, so a target of
 * the wrong class for its type throws ClassCastException on the first edit.
 */
package com.brideto.cashbox.model.devices.printer;

import android.text.Editable;
import android.text.TextWatcher;

import com.brideto.devicedriverlib.drivers.DeviceDriverBase;

public final class AddressTextWatcher implements TextWatcher {
    public AddressTextWatcher(DeviceDriverBase target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onTextChanged( CharSequence text, int start, int before, int count) {

    }

    @Override
    public final void beforeTextChanged( CharSequence text,  int start,  int count, int after) {

    }

    @Override
    public final void afterTextChanged( Editable s) {
        switch (this.type) {
            case 0:
                PrinterDriverKitchenMonitor_AddressSelectionDialog.setSelectedIPAddress((PrinterDriverKitchenMonitor_AddressSelectionDialog) this.target, s.toString());
                break;
            case 1:
                PrinterDriverKitchenMonitor_AddressSelectionDialog.setSelectedPIN((PrinterDriverKitchenMonitor_AddressSelectionDialog) this.target, s.toString());
                break;
            default:
                ((AddressSelectionDialog_PrinterSiiAbstract)this.target).selectedAddress = s.toString();

        }

    }

    public final int type;

    public final DeviceDriverBase target;
}
