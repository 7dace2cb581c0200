/*
 * Stores a checkbox state in one of two activity filter flags and reloads the statistics. Mode 0
 * sets workTimeOnly, and any other mode sets aboveThresholdOnly.
 */
package app.ui.tare;

import android.widget.CompoundButton;

import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;

public final class TimeRecordToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final TimeRecordStatisticsActivity activity;

    public TimeRecordToggleListener(TimeRecordStatisticsActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean value) {
        switch (mode){
            case 0 -> {
                // The flag is written before the reload, so the reload sees the new value.
                activity.workTimeOnly = value;
                activity.loadStatistics(true);
            }
            default -> {
                activity.aboveThresholdOnly = value;
                activity.loadStatistics(true);
            }
        }
    }
}
