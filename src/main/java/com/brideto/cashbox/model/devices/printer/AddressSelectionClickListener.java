/*
 * Routes a button click to one of five static handlers of the PDF address dialog, chosen by the
 * index fixed at construction, so one listener class serves several buttons of the same dialog.
 */
package com.brideto.cashbox.model.devices.printer;

import android.view.View;

public final class AddressSelectionClickListener implements View.OnClickListener {
    public final int someIndex;
    public final AddressSelectionDialog_PrinterPdf dialog;

    public AddressSelectionClickListener(AddressSelectionDialog_PrinterPdf dialog, int someIndex) {
        this.someIndex = someIndex;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        switch(someIndex) {
            case 0:
                AddressSelectionDialog_PrinterPdf.handleEmailClick(dialog, v);
                break;
            case 1:
                AddressSelectionDialog_PrinterPdf.handleCustomerEmailClick(dialog, v);
                break;
            case 2:
                AddressSelectionDialog_PrinterPdf.handleSaveClick(dialog, v);
                break;
            case 3:
                AddressSelectionDialog_PrinterPdf.handleCloseClick(dialog, v);
                break;
            // Any index outside 0 to 3, negative ones included, falls through to the share
            // handler.
            default:
                AddressSelectionDialog_PrinterPdf.handleShareClick(dialog, v);
                break;
        }
    }
}
