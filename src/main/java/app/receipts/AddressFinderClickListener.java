/*
 * Routes clicks from the address finder dialog's buttons to the dialog's static handlers, with the
 * button chosen by the type fixed at construction.
 */
package app.receipts;

import android.view.View;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybillAddressFinderDialog;

public final class AddressFinderClickListener implements View.OnClickListener {

    public final DigitalReceiptDriverAnybillAddressFinderDialog dialog;
    public final int type;
    public static final int OKBUTTON = 0;

    public AddressFinderClickListener(DigitalReceiptDriverAnybillAddressFinderDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // OKBUTTON (0) goes to the OK handler; every other type value is treated as cancel.
        switch (type) {
            case OKBUTTON:
                DigitalReceiptDriverAnybillAddressFinderDialog.handleOkClick(dialog, v);
                break;
            default:
                DigitalReceiptDriverAnybillAddressFinderDialog.handleCancelClick(dialog, v);
                break;
        }
    }
}
