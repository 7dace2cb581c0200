/*
 * Handles the result of a screen opened from the payment method list. Unless the user cancelled,
 * it stores the returned amounts in the adapter's shared PaymentState and starts booking on the
 * host cash activity, passing the pressed button's label. Both mode branches do the same work.
 */
package app.cashbox.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.tse.ActivityResultListener;
import app.receipt.position.PaymentState;
import app.files2.Utility;

public final class CashActivityResultListener implements ActivityResultListener {
    public final int mode;
    public final PaymentMethodListAdapter adapter;
    public final View button;

    public CashActivityResultListener(PaymentMethodListAdapter adapter, View button, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.button = button;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (mode) {
            case 0: {
                PaymentState state = adapter.payment;
                // Any result other than RESULT_CANCELED counts as accepted, and extras missing
                // from the intent read as 0. button must be a ButtonWithScaledImage and
                // host.target a CashActivity, or the casts below throw ClassCastException.
                if (resultCode != Activity.RESULT_CANCELED) {
                    // amountGiven is stored as discountAmount, rounded to two places.
                    state.discountAmount = Utility.roundTo(data.getDoubleExtra("amountGiven", 0d), 2);
                    state.tipAmount = Utility.roundTo(data.getDoubleExtra("amountTip", 0d), 2);
                    // roundingAmount is given the same value as discountAmount before booking
                    // starts.
                    state.roundingAmount = state.discountAmount;
                    ((CashActivity) adapter.host.target).startBooking(((ButtonWithScaledImage) button).getText().toString());
                }
                break;
            }
            default: {
                PaymentState state = adapter.payment;
                if (resultCode != Activity.RESULT_CANCELED) {
                    state.discountAmount = Utility.roundTo(data.getDoubleExtra("amountGiven", 0d), 2);
                    state.tipAmount = Utility.roundTo(data.getDoubleExtra("amountTip", 0d), 2);
                    state.roundingAmount = state.discountAmount;
                    ((CashActivity) adapter.host.target).startBooking(((ButtonWithScaledImage) button).getText().toString());
                }
                break;
            }
        }
    }
}
