/*
 * Passes interval selections and sync events on to the activity, and both lead to a reload of the
 * profit data.
 */
package profit.statistics;

import app.async.DateIntervalEnum;
import app.sync.SyncListener;
import app.ui.payment.ValueSelectedListener;

import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;

public final class ProfitStatisticListener implements ValueSelectedListener, SyncListener {
    public final ProfitStatisticActivity activity;

    public ProfitStatisticListener(ProfitStatisticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelected(DateIntervalEnum selectedTimeValue) {
        // The interval is stored before the reload, which is called with true, unlike the sync
        // path.
        activity.dateInterval = selectedTimeValue;
        activity.loadProfitData(true);
    }

    @Override
    public void onSyncEvent(int event) {
        // Only sync event 6 triggers work; the labels refresh before a reload with false.
        if (event == 6) {
            activity.refreshLabels();
            activity.loadProfitData(false);
        }
    }
}
