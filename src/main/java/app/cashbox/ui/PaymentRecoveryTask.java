package app.cashbox.ui;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;

import app.notification.KeyboardEventListener;
import app.receipt.Receipt;

/**
 * Listener of the main screen. Kinds 0 and 1 follow a receipt change in the main and the split
 * receipt display; kind 2 is the listener of the cashbox keyboard, whose keys are dispatched to
 * the activity.
 */
public final class PaymentRecoveryTask implements ReceiptDisplay.OnReceiptChangedEventHandler, KeyboardEventListener {
    public final MainActivity activity;
    public final int kind;

    public PaymentRecoveryTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * A changed receipt changes what is left to split, so the split label follows it.
     */
    @Override
    public void onReceiptChanged(ReceiptDisplay display, Receipt receipt) {
        if (kind == 0 || kind == 1) {
            activity.updateSplitButtonLabel();
        }
    }
}
