/*
 * Handles the buttons of TseChangePinDialog. Mode 0 cancels with result 0. Any other mode trims
 * the three input fields, checks that the new entry matches its repetition and differs from the
 * old one, and then asks the dialog's TSE driver to change either the PUK or the PIN. A change the
 * driver reports as info is written to the protocol. Warnings and errors are shown as a toast and
 * leave the dialog open. A missing driver gives an internal-error toast, and any other outcome
 * counts as success, sets result 1 and closes the dialog.
 */
package app.pelvotec;

import android.view.View;

import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.ProtocolEntry;
import enums.BarcodeTypes;
import app.files2.Message2;
import app.model.tse2.TseDriverApi;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;

public final class PinChangeClickListener implements View.OnClickListener
{
    public final TseChangePinDialog dialog;

    public final int mode;

    public PinChangeClickListener(TseChangePinDialog dialog, int mode)
    {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        Message2 result;
        TseChangePinDialog dialog = this.dialog;
        int mode = this.mode;
        // cancel button
        if (mode == 0) {
            dialog.result = 0;
            dialog.dismiss();
            return;
        }
        // The driver may be null. The branches below then set result to null, which leads to the
        // internal-error toast.
        TseDriverApi driver = (TseDriverApi) dialog.driver;
        EditTextWithLabel repeatPinField = dialog.repeatPinField;
        EditTextWithLabel newPinField = dialog.newPinField;
        EditTextWithLabel oldPinField = dialog.oldPinField;
        EntityType entityType = EntityType.NONE;
        // PUK is changed
        if (BarcodeTypes.getKind(dialog.mode) == 1) {
            // Trimming writes back into the fields, so the user sees the values that are actually
            // compared and sent.
            oldPinField.setText(oldPinField.getText().toString().trim());
            newPinField.setText(newPinField.getText().toString().trim());
            repeatPinField.setText(repeatPinField.getText().toString().trim());
            if (!newPinField.getText().toString().equals(repeatPinField.getText().toString())) {
                result = Message2.newError();
                result.setResource(R.string.txt_compareTwoInputs);
            }
            else if (oldPinField.getText().equals(newPinField.getText())) {
                result = Message2.newError();
                result.setResource(R.string.txt_tseSamePIN);
            }
            else if (driver != null) {
                // A PUK change passes only the old and new values.
                result = driver.changePUK(oldPinField.getText().toString(), newPinField.getText().toString());
                // check if changed
                if (result.isInfo()) {
                    ProtocolEntry.log(-1L, dialog.getContext().getString(R.string.lbl_tse), dialog.getContext().getString(R.string.lbl_tsePukChange), entityType);
                }
            } else
                result = null;
        }
        else {
            oldPinField.setText(oldPinField.getText().toString().trim());
            newPinField.setText(newPinField.getText().toString().trim());
            repeatPinField.setText(repeatPinField.getText().toString().trim());
            if (!newPinField.getText().toString().equals(repeatPinField.getText().toString())) {
                result = Message2.newError();
                result.setResource(R.string.txt_compareTwoInputs);
            }
            else if (oldPinField.getText().equals(newPinField.getText())) {
                result = Message2.newError();
                result.setResource(R.string.txt_tseSamePIN);
            }
            else if (driver != null) {
                // A PIN change also passes the PUK held by the dialog.
                result = driver.changePIN(oldPinField.getText().toString(), newPinField.getText().toString(), dialog.puk);
                // Only an info result is recorded. The entry uses entity id -1, entity type NONE
                // and the TSE label as its entity text.
                if (result.isInfo()) {
                    ProtocolEntry.log(-1L, dialog.getContext().getString(R.string.lbl_tse), dialog.getContext().getString(R.string.lbl_tsePinChange), entityType);
                }

            }
            else
                result = null;
        }
        if (result == null) {
            AppUtils.showToast(dialog.getContext(), R.string.txt_internalError);
        }
        else if (result.isWarningOrError()) {
            // Validation and driver errors keep the dialog open, so the user can correct the input
            // and try again.
            AppUtils.showMessageToast(dialog.getContext(), result, 0);
        }
        else {
            AppUtils.showToast(dialog.getContext(), R.string.txt_transmissionSuccess);
            // Result 1 tells the dialog's owner that the change went through.
            dialog.result = 1;
            dialog.dismiss();
        }
    }
}
