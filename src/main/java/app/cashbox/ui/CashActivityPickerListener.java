/*
 * Reacts to number-picker changes and a switch toggle on the cash payment screen, and feeds the
 * edits back into the activity's payment state. Each picker change copies the screen inputs into
 * paymentState, runs the procedures that recompute the dependent amounts, and then redraws with
 * updateScreen. The procedures run after the copy and before the redraw, so they see the new input
 * and the screen shows their result. pickerId chooses which recalculation runs, and onToggled
 * keeps the invoice switch in line with the add-on text switch.
 */
package app.cashbox.ui;

import android.view.View;

import com.brideto.cashbox.view.main.CashActivity;

import app.model.tse.BooleanCallback;
import app.model.tse.ValueChangeListener;
import app.log.AppLogger;
import app.receipt.position.ReceiptPositionProcedures;

public final class CashActivityPickerListener implements ValueChangeListener, BooleanCallback {
    /**
     * Chooses the branch in onValueChanged: 1 and 2 run their own recalculations, and any other
     * value, including 0, falls to the default branch.
     */
    public final int pickerId;
    public final CashActivity activity;

    public CashActivityPickerListener(CashActivity activity, int pickerId) {
        this.pickerId = pickerId;
        this.activity = activity;
    }

    @Override
    public void onValueChanged(View view, double value) {
        switch (pickerId) {
            default: {
                // Only a change on a focused picker while input is enabled triggers recalculation;
                // changes that arrive without focus, or while input is disabled, are ignored.
                if (view.hasFocus() && activity.inputEnabled) {
                    AppLogger.warn("CashActivity.amountTotalNumberPicker.setOnValueChangedListener was called with value: " + value);
                    activity.copyInputsToState();
                    // After the copy, the given amount is adjusted against the state that now
                    // holds the new value.
                    ReceiptPositionProcedures.adjustGivenAmount(activity.paymentState);
                    activity.updateScreen();
                }
                break;
            }
            case 1: {
                if (view.hasFocus() && activity.inputEnabled) {
                    AppLogger.warn("CashActivity.amountGivenNumberPicker.setOnValueChangedListener was called with value: " + value);
                    activity.copyInputsToState();
                    // Payment amounts, then change, then display text are recomputed in this order
                    // before the redraw.
                    ReceiptPositionProcedures.calculatePaymentAmounts(activity.paymentState);
                    ReceiptPositionProcedures.calculateChange(activity.paymentState);
                    ReceiptPositionProcedures.updateDisplayText(activity.paymentState);
                    activity.updateScreen();
                }
                break;
            }
            case 2: {
                if (view.hasFocus() && activity.inputEnabled) {
                    AppLogger.warn("CashActivity.amountTipNumberPicker.setOnValueChangedListener was called with value: " + value);
                    activity.copyInputsToState();
                    // Only the sums are recomputed for this picker.
                    ReceiptPositionProcedures.recalculateSums(activity.paymentState);
                    activity.updateScreen();
                }
                break;
            }
        }
    }

    @Override
    public void onToggled(boolean toggleValue) {
        // Reads the switch's own checked field; while it is on, a visible but unchecked invoice
        // switch is checked as well.
        if (activity.printAddonTextSwitch.checked) {
            if (activity.printInvoiceSwitch.getVisibility() == View.VISIBLE && !activity.printInvoiceSwitch.checked) {
                activity.printInvoiceSwitch.setChecked(true);
            }
        } else {
            // Turning the switch off clears its drawable and leaves the invoice switch as it is.
            activity.printAddonTextSwitch.setDrawable(null);
        }
    }
}
