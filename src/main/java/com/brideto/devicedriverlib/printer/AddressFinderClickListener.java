/*
 * Routes a click to one of three static handlers of the address finder dialog. The handler is
 * chosen by the actionId fixed at construction, so one class can serve several buttons.
 */
package com.brideto.devicedriverlib.printer;

import android.view.View;

public final class AddressFinderClickListener implements View.OnClickListener {
    public final int actionId;
    public final PrinterDriverNetworkPrintServer_AddressFinderDialog dialog;

    public AddressFinderClickListener(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, int actionId) {
        this.actionId = actionId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // 0 goes to the scan handler and 1 to the OK handler; every other id, negative ones
        // included, goes to the cancel handler.
        switch (this.actionId) {
            case 0:
                PrinterDriverNetworkPrintServer_AddressFinderDialog.invokeScanClick(this.dialog, view);
                return;
            case 1:
                PrinterDriverNetworkPrintServer_AddressFinderDialog.invokeOkClick(this.dialog, view);
                return;
            default:
                PrinterDriverNetworkPrintServer_AddressFinderDialog.invokeCancelClick(this.dialog, view);
        }
    }
}
