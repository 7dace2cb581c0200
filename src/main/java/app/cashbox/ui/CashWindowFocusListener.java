/*
 * Moves input focus back to the CashActivity's given amount picker whenever its window regains
 * focus, so typing goes straight into that field. Losing focus changes nothing.
 */
package app.cashbox.ui;

import android.view.ViewTreeObserver;

import com.brideto.cashbox.view.main.CashActivity;

public final class CashWindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final CashActivity activity;

    public CashWindowFocusListener(CashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        CashActivity activity = this.activity;
        if (hasFocus) {
            activity.givenAmountPicker.requestFocus();
        } else {
            int defaultZero = CashActivity.DEFAULT_ZERO;
            activity.getClass();
        }
    }
}
