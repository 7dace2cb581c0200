/*
 * Writes a checkbox state straight into one flag of the dialog's paymentMethod, chosen by id: 0
 * sets defaultEnabled, 1 tipsAllowed, 2 isDefault, 3 hasReceipt and any other id allowsChange.
 */
package app.settings4;

import android.widget.CompoundButton;

public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final PaymentMethodEditDialog dialog;
    public final int id;

    public SettingsCheckedListener(PaymentMethodEditDialog paymentMethodEditDialog, int i) {
        this.id = i;
        this.dialog = paymentMethodEditDialog;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Only fields of the in-memory paymentMethod change here. Nothing is saved, and an unknown
        // id sets allowsChange.
        switch (this.id) {
            case 0:
                this.dialog.paymentMethod.defaultEnabled = z;
                return;
            case 1:
                this.dialog.paymentMethod.tipsAllowed = z;
                return;
            case 2:
                this.dialog.paymentMethod.isDefault = z;
                return;
            case 3:
                this.dialog.paymentMethod.hasReceipt = z;
                return;
            default:
                this.dialog.paymentMethod.allowsChange = z;
                return;
        }
    }
}
