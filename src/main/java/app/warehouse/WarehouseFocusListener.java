/*
 * Writes the warehouse edit fields back into the current balance when a field's focus changes,
 * then redraws the affected views.
 */
package app.warehouse;

import android.view.View;

import com.brideto.cashbox.view.warehouses.WarehouseActivity;

public final class WarehouseFocusListener implements View.OnFocusChangeListener {

    private final int mode; // 0 = react on every focus change, otherwise only when focus is lost
    private final WarehouseActivity activity;

    public WarehouseFocusListener(WarehouseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            // Mode 0 runs on gaining and on losing focus, but only when a balance is selected (id
            // not -1L), and it also refreshes the list. Other modes run only on focus loss and
            // skip the list refresh.
            case 0:
                if (activity.currentBalance.id != -1L)
                {
                    activity.saveFieldsToBalance();
                    activity.refreshBalanceList();
                    activity.updateDetailsView();
                }
                break;
            default:
                if (!hasFocus) {
                    activity.saveFieldsToBalance();
                    activity.updateDetailsView();
                }
                break;
        }
    }
}
