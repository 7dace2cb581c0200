/*
 * Bridges three callback interfaces to the statistics activity. A refresh or a date-interval
 * selection reloads the statistics with true. Sync event 6 updates the button states first and
 * then reloads with false. The stored mode is read only by refresh.
 */
package app.ui.tare;

import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;

import app.async.DateIntervalEnum;
import app.notification.SelectionCallback2;
import app.sync.SyncListener;
import app.ui.payment.ValueSelectedListener;

public final class TimeRecordRefreshListener implements SyncListener, ValueSelectedListener, SelectionCallback2 {

    public final int mode;
    public final TimeRecordStatisticsActivity activity;

    public TimeRecordRefreshListener(TimeRecordStatisticsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void refresh() {
        // Every branch makes the same call, so mode does not change what refresh does.
        switch (mode) {
            case 2 -> {
                activity.loadStatistics(true);
            }
            case 3 -> {
                activity.loadStatistics(true);
            }
            case 4 -> {
                activity.loadStatistics(true);
            }
            default -> {
                activity.loadStatistics(true);
            }
        }
    }

    @Override
    public void onSelected(DateIntervalEnum interval) {
        activity.loadStatistics(true);
    }

    @Override
    public void onSyncEvent(int syncEvent){
        // Every other sync event is ignored.
        if (syncEvent == 6) {
            activity.updateButtonStates();
            activity.loadStatistics(false);
        }
    }
}
