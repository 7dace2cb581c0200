/*
 * Routes sync, interval and button events into the receipts selection screen. A sync event of 6 or
 * any date interval choice reloads the receipts. Choosing a selection button shows a progress
 * dialog and hands the work to a background task on the activity's single-thread executor.
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.pepperm.cashbox.demo.R;

import app.sync.SyncListener;
import app.notification.SelectionCallback;
import app.ui.payment.ValueSelectedListener;
import app.async.DateIntervalEnum;
import app.model.tse.SimpleAlertDialog;
import app.handlers.BackgroundTask;

import java.util.concurrent.Executors;

public final class ReceiptsSelectionListener implements SyncListener, SelectionCallback, ValueSelectedListener {
    public final ReceiptsSelectionActivity activity;

    public ReceiptsSelectionListener(ReceiptsSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncEvent(int syncAction) {
        // Only action 6 reloads, and it passes false; every other sync action is ignored.
        switch (syncAction) {
            case 6: {
                activity.reloadReceipts(false);
                break;
            }
            default: {
                // do nothing
            }
        }
    }

    @Override
    public void onSelected(DateIntervalEnum dateIntervalEnum) {
        activity.reloadReceipts(true);
    }

    @Override
    public void onButtonSelected(SelectionButtonWithLabel selectionButton) {
        SimpleAlertDialog waitDialog = new SimpleAlertDialog(activity);
        // The dialog is stored in activity.cashboxList, and the next calls go through that field.
        activity.cashboxList = waitDialog;
        waitDialog.setProgressVisible(true);
        activity.cashboxList.setMessageResource(R.string.lbl_waitForResponse);
        activity.cashboxList.showDialog();
        // The executor is created on first use and then reused, so queued tasks run one at a time
        // in the order they were submitted.
        if (activity.executor == null) {
            activity.executor = Executors.newSingleThreadExecutor();
        }
        // ensureSelectedEntities(false) runs on the calling thread, before the task is queued.
        activity.executor.execute(new BackgroundTask(activity, activity.cashboxesSelectionBtn.ensureSelectedEntities(false)));
    }
}
