/*
 * Routes scanned codes, serial-number entries and spinner selections from the warehouse screen
 * into the activity's current balance and its number input field.
 */
package app.warehouse;

import android.view.View;

import analytics.Sounds;

import app.notification.OnSpinnerItemListener;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import app.selection.DiscountSelectionListener;

import scanner.CodeListener;

public final class WarehouseInputListener implements CodeListener, DiscountSelectionListener, OnSpinnerItemListener{

    private final WarehouseActivity activity;

    public WarehouseInputListener(WarehouseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void addSerialNumber(Object codeObject) {
        String code = (String)codeObject;
        // Rejects the code with a short toast if it already appears anywhere in the stored number
        // text; this is a substring test over all lines together.
        if(activity.currentBalance.number.contains(code))
        {
            AppUtils.showToastWithDuration(activity, R.string.txt_numberDuplicate, 900);
            return;
        }
        // Numbers are kept as one newline-separated string: an empty number plus "A1" gives "A1",
        // and adding "B2" then gives "A1\nB2".
        if (activity.currentBalance.number.isEmpty()) {
            activity.currentBalance.setNumber(code);
        } else {
            activity.currentBalance.setNumber(activity.currentBalance.number + "\n" + code);
        }
    }

    @Override
    public void onItemSelected(final SpinnerWithLabel parentSpinner, final View view, final int i, final long l) {
        // Acts only once the activity's userInteracted flag is set. The balance is saved before
        // sort positions are recomputed, and the list is refreshed after that.
        if (activity.userInteracted) {
            activity.saveFieldsToBalance();
            WarehouseActivity.updateSortPositions();
            activity.refreshBalanceList();
        }
    }

    @Override
    public void onCodeScanned(String scannedCodeData) {
        Sounds.soundPlayer.playBeep();
        // Adds a newline separator only when the field is non-empty and does not already end in
        // one: "A1" becomes "A1\nB2", and "A1\n" also becomes "A1\nB2".
        activity.balanceNumberInput.setText(activity.balanceNumberInput.getText() + ( activity.balanceNumberInput.getText().length() == 0 || activity.balanceNumberInput.getText().toString().endsWith("\n") ? "" : "\n") + scannedCodeData);
    }
}
