/*
 * Forwards a click to a PrinterDriverKitchenMonitor_AddressSelectionDialog. Type 0 runs its OK
 * handler and every other type runs its cancel handler, each receiving the dialog and the clicked
 * view. Both type and dialog are fixed at construction.
 */
package com.brideto.cashbox.model.devices.printer;

import android.view.View;

public final class AddressSelectionClickListener2 implements View.OnClickListener {
    public AddressSelectionClickListener2(PrinterDriverKitchenMonitor_AddressSelectionDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch(this.type) {
            case 0:
                PrinterDriverKitchenMonitor_AddressSelectionDialog.handleOkClick(this.dialog, view);
                return;
            default:
                PrinterDriverKitchenMonitor_AddressSelectionDialog.handleCancelClick(this.dialog, view);
                return;
        }
    }

    public final int type;

    public final PrinterDriverKitchenMonitor_AddressSelectionDialog dialog;
}
