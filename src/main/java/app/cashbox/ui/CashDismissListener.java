/*
 * When a dialog over the CashActivity is dismissed, calls the activity's cash calculation
 * auto-close check with the reload flag fixed at construction.
 */
package app.cashbox.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.main.CashActivity;

public final class CashDismissListener implements DialogInterface.OnDismissListener {
    public final CashActivity activity;
    public final boolean reload;

    public CashDismissListener(CashActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int defaultZero = CashActivity.DEFAULT_ZERO;
        this.activity.checkCashCalcAutoClose(this.reload);
    }
}
