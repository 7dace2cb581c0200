/*
 * Forwards edits from the address finder dialog's text fields to the dialog's static change
 * handlers, with the field picked by the type fixed at construction.
 */
package app.receipts;

import android.text.Editable;
import android.text.TextWatcher;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybillAddressFinderDialog;

public final class AddressFinderTextWatcher implements TextWatcher {

    public final DigitalReceiptDriverAnybillAddressFinderDialog dialog;
    public final int type;

    public AddressFinderTextWatcher(DigitalReceiptDriverAnybillAddressFinderDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    /**
     * Acts only after the edit is applied and passes the whole field content as a string, not just
     * the changed range.
     */
    @Override public void afterTextChanged(Editable s) {
        // Type 0 is the store id, 1 the user name, and any other value the password.
        switch(type) {
            case 0: DigitalReceiptDriverAnybillAddressFinderDialog.handleStoreIdChanged(dialog, s.toString()); break;
            case 1: DigitalReceiptDriverAnybillAddressFinderDialog.handleUserNameChanged(dialog, s.toString()); break;
            default: DigitalReceiptDriverAnybillAddressFinderDialog.handleUserPasswordChanged(dialog, s.toString()); break;
        }
    }
}
