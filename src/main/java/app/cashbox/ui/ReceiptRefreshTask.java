package app.cashbox.ui;

import android.view.View;

import com.brideto.cashbox.view.main.MainActivity;

import app.receipt.Receipt;

/**
 * Runs once the split display of the main screen has moved away (kind 0): the split display is
 * emptied and hidden. With takeOverCopyReceipt the receipt it showed (the last party's share)
 * goes to the main display.
 */
public final class ReceiptRefreshTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final boolean takeOverCopyReceipt;

    public ReceiptRefreshTask(int kind, MainActivity activity, boolean takeOverCopyReceipt) {
        this.kind = kind;
        this.activity = activity;
        this.takeOverCopyReceipt = takeOverCopyReceipt;
    }

    @Override
    public void run() {
        Receipt copyReceipt = activity.splitReceiptDisplay.getReceipt();
        activity.splitReceiptDisplay.setReceipt(null, false, false);
        activity.receiptSplitContainer.setVisibility(View.GONE);
        if (takeOverCopyReceipt && copyReceipt.receiptId != -1L) {
            activity.receiptDisplay.setReceipt(copyReceipt, true, true);
        } else {
            activity.receiptDisplay.refresh();
        }
    }
}
