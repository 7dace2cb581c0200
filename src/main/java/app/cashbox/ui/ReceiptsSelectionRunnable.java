/*
 * Runs one of two deferred updates on a ReceiptsSelectionActivity. Action 0 shows the progress
 * box, and any other value reloads the receipts and clears filterChanged.
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

public final class ReceiptsSelectionRunnable implements Runnable {
    public final int action;
    public final ReceiptsSelectionActivity activity;

    public ReceiptsSelectionRunnable(ReceiptsSelectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        ReceiptsSelectionActivity activity = this.activity;
        switch (action) {
            case 0:
                // Visibility 0 is View.VISIBLE.
                activity.progressBox.setVisibility(0);
                break;
            default:
                int resultCanceled = ReceiptsSelectionActivity.RESULT_CANCELED;
                // The flag is reset after the reload call, marking the pending filter change as
                // handled.
                activity.reloadReceipts(true);
                activity.filterChanged = false;
                break;
        }
    }
}
