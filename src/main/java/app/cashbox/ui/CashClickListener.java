/*
 * Handles clicks on the payment screen of a CashActivity, with the action given at construction
 * choosing the branch. Action 0 switches the receipt's tax mode from a toggle and recomputes the
 * total due. Actions 1 to 12 forward fixed key codes to the activity, and the default toggles tip
 * entry. Each recalculating branch first copies the input fields into the activity's payment
 * state. It then runs ReceiptPositionProcedures helpers on that shared state and refreshes the
 * screen.
 */
package app.cashbox.ui;

import android.view.View;

import app.files2.Utility;
import app.model.tse.UIUtility;
import app.receipt.position.PaymentState;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public final class CashClickListener implements View.OnClickListener {
    public final int action;
    public final CashActivity activity;

    public CashClickListener(CashActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        CashActivity activity = this.activity;
        switch (action) {
            case 0:
                int defaultZero = CashActivity.DEFAULT_ZERO;
                // The clicked view must be a ToggleButtonWithScaledImage. A checked toggle selects
                // tax mode 2, and an unchecked one selects mode 1.
                if (((ToggleButtonWithScaledImage) v).checked) {
                    activity.receipt.setTaxMode(2);
                } else {
                    activity.receipt.setTaxMode(1);
                }
                // Both branches copy the inputs first, so the recalculation works on what the user
                // typed rather than on earlier state.
                if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0) {
                    activity.copyInputsToState();
                    // The total is the receipt's gross sum rounded to two decimal places. It is
                    // read after setTaxMode, so it reflects the newly chosen mode.
                    activity.paymentState.roundingAmount = Utility.roundTo(activity.receipt.getAmountSumGross(), 2);
                    ReceiptPositionProcedures.adjustGivenAmount(activity.paymentState);
                    ReceiptPositionProcedures.recalculateSums(activity.paymentState);
                    activity.updateScreen();
                    // The customer display is updated last, once the receipt already carries the
                    // new tax mode.
                    CustomerDisplayManagerHolder.manager.showReceiptTotal(activity.receipt);
                } else {
                    activity.copyInputsToState();
                    // Without a tip, the total is the gross sum alone. With a tip it is the sum of
                    // both; for example, a gross of 20.00 and a tip of 2.50 give 22.50.
                    if (activity.paymentState.tipAmount == null) {
                        activity.paymentState.roundingAmount = Utility.roundTo(activity.receipt.getAmountSumGross(), 2);
                    } else {
                        double rawAmount = activity.receipt.getAmountSumGross();
                        PaymentState paymentState = activity.paymentState;
                        paymentState.roundingAmount = Utility.roundTo(paymentState.tipAmount + rawAmount, 2);
                    }
                    ReceiptPositionProcedures.adjustGivenAmount(activity.paymentState);
                    ReceiptPositionProcedures.recalculateSums(activity.paymentState);
                    // Only this payment process mode sets resetTotalOnFocus before the screen is
                    // refreshed.
                    activity.resetTotalOnFocus = true;
                    activity.updateScreen();
                    CustomerDisplayManagerHolder.manager.showReceiptTotal(activity.receipt);
                }
                break;
            case 1:
                int defaultZero2 = CashActivity.DEFAULT_ZERO;
                // Actions 1 to 12 only send a fixed key code to the activity. Action 1 sends 8,
                // rising by one up to action 9, which sends 16; action 10 sends 7, 11 sends 55 and
                // 12 sends 67.
                activity.sendKeyPress(8);
                break;
            case 2:
                int defaultZero3 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(9);
                break;
            case 3:
                int defaultZero4 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(10);
                break;
            case 4:
                int defaultZero5 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(11);
                break;
            case 5:
                int defaultZero6 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(12);
                break;
            case 6:
                int defaultZero7 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(13);
                break;
            case 7:
                int defaultZero8 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(14);
                break;
            case 8:
                int defaultZero9 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(15);
                break;
            case 9:
                int defaultZero10 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(16);
                break;
            case 10:
                int defaultZero11 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(7);
                break;
            case 11:
                int defaultZero12 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(55);
                break;
            case 12:
                int defaultZero13 = CashActivity.DEFAULT_ZERO;
                activity.sendKeyPress(67);
                break;
            default:
                // The default branch flips tipEnabled and tints the tip toggle. It uses the
                // pressed color when tip entry was just turned on and the unchecked indicator
                // color when it was turned off.
                boolean oldEnableInputs = activity.tipEnabled;
                activity.tipEnabled = !oldEnableInputs;
                if (!oldEnableInputs) {
                    activity.tipStripToggle.setDrawableTint(UIUtility.getThemeColor(activity, R.attr.simpleButtonBackgroundColorPressed));
                } else {
                    activity.tipStripToggle.setDrawableTint(UIUtility.getThemeColor(activity, R.attr.toggleButtonIndicatorColorUnchecked));
                }
                activity.copyInputsToState();
                PaymentState paymentState = activity.paymentState;
                // After the toggle, payment amounts, change and display text are recomputed in
                // that order from the freshly copied inputs, and then the screen is redrawn.
                ReceiptPositionProcedures.calculatePaymentAmounts(paymentState);
                ReceiptPositionProcedures.calculateChange(paymentState);
                ReceiptPositionProcedures.updateDisplayText(paymentState);
                activity.updateScreen();
                break;
        }
    }
}
