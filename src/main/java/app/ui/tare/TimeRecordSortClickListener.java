/*
 * Maps a fixed sortMode number to a single action on the time-records screen. Modes 0 to 5 and 9
 * sort by one column and mark its header label. Modes 6 and 7 hand the click to the activity's
 * close and print handlers. Mode 8 previews the selected report, and any other value opens the
 * export/import screen.
 */
package app.ui.tare;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;

import app.printing.ReportPreviewTask;
import app.report.timerecords.ReportColumn2;

public final class TimeRecordSortClickListener implements View.OnClickListener {
    public final int sortMode;
    public final TimeRecordStatisticsActivity activity;

    public TimeRecordSortClickListener(TimeRecordStatisticsActivity activity, int sortMode){
        this.sortMode = sortMode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (sortMode){
            // Every sort call passes true. Each number is tied to one label and column pair, so
            // the two must be changed together.
            case 9 -> activity.setSortOrder(activity.cashboxLabel,ReportColumn2.CASHBOX,true);
            case 5 -> activity.setSortOrder(activity.totalSumLabel,ReportColumn2.TOTAL_SUM,true);
            case 4 -> activity.setSortOrder(activity.daySumLabel,ReportColumn2.DAY_SUM,true);
            case 3 -> activity.setSortOrder(activity.durationLabel,ReportColumn2.DURATION,true);
            case 2 -> activity.setSortOrder(activity.taskLabel,ReportColumn2.TASK,true);
            case 1 -> activity.setSortOrder(activity.dateLabel,ReportColumn2.DATE,true);
            case 0 -> activity.setSortOrder(activity.userLabel,ReportColumn2.USER,true);
            case 6 -> TimeRecordStatisticsActivity.handleCloseClick(activity,v);
            case 7 -> TimeRecordStatisticsActivity.handlePrintClick(activity,v);
            case 8 -> {
                // When no report is selected, the preview click does nothing.
                if (activity.selectedReport != null) {
                    ReportPreviewTask.showPreview(activity, activity.selectedReport, null);
                }
            }
            default -> {
                Intent intent = new Intent(activity, ExImportActivity.class);
                // The new screen receives mode 1 as an integer extra under the key "mode".
                intent.putExtra("mode", 1);
                activity.startActivity(intent);
            }
        }
    }
}
