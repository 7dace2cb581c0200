/*
 * Runs the report's queryData in doInBackground and returns the same report object, so the
 * completion step gets the filled report and not a copy.
 */
package app.ui.tare;

import app.async.BaseAsyncTask;
import app.report.timerecords.TimeRecordsReport;

public final class TimeRecordLoadTask extends BaseAsyncTask {
    public final TimeRecordsReport source;

    public TimeRecordLoadTask(TimeRecordsReport source) {
        this.source = source;
    }

    @Override
    public final Object doInBackground() {
        source.queryData();
        return source;
    }
}
