/*
 * Connects sync events and selection refreshes to a credit overview activity. A sync event of type
 * 6 refreshes the activity's buttons and then reloads the overview with false. A refresh reloads
 * it with true.
 */
package cashbox.credit;

import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;

import app.notification.SelectionCallback2;

import app.sync.SyncListener;

public final class CreditCallback implements SyncListener, SelectionCallback2
{
    public final int mode;
    public final CreditOverviewActivity activity;

    public CreditCallback(CreditOverviewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onSyncEvent(int eventType) {
        // Every event type other than 6 is ignored, so nothing is reloaded for them.
        if(eventType == 6){
            activity.refreshButtons();
            activity.loadCreditOverview(false);
        }
    }

    @Override
    public void refresh() {
        // every mode reloads the overview the same way
        switch (mode){
            case 1:
                activity.loadCreditOverview(true);
                break;

            case 2:
                activity.loadCreditOverview(true);
                break;

            default:
                activity.loadCreditOverview(true);
                break;
        }
    }
}
