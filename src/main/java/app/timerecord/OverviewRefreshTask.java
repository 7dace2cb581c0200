/*
 * Runnable used by TimeRecordOverviewActivity to rebuild its task grid; the code given at
 * construction selects a single logged update (0) or a self-renewing periodic one (any other
 * code).
 */
package app.timerecord;

import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

import dateformat.DateFormatter;
import app.log.AppLogger;

public final class OverviewRefreshTask implements Runnable
{
    public final int type;
    public final TimeRecordOverviewActivity activity;

    public OverviewRefreshTask( TimeRecordOverviewActivity activity, int type )
    {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        int i = this.type;
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;
        switch( i )
        {
            case 0:
                DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
                timeRecordOverviewActivity.getClass();
                AppLogger.warn("TimeRecordOverviewActivity.searchFieldRunnable: Updating list... ");
                timeRecordOverviewActivity.updateTaskGrid();
                break;

            default:
                // Periodic refresh, rescheduled every 15 seconds
                DateFormatter dateFormatter2 = TimeRecordOverviewActivity.dateFormat;
                timeRecordOverviewActivity.updateTaskGrid();
                // The runnable posted is whatever refreshTask holds; when that is this task, each
                // run schedules the next one 15000 ms later, so the cycle lasts until the callback
                // is removed from tasksGridView.
                timeRecordOverviewActivity.tasksGridView.postDelayed( timeRecordOverviewActivity.refreshTask, 15000L );
                break;
        }
    }
}
