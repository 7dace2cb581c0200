/*
 * Opens the task picker on click and hands it a dismiss listener that carries the same cashbox,
 * context, row and interval. The mode numbers cross over here. Mode 0 builds a dismiss listener in
 * mode 1, which looks up by userId. Any other mode builds one in mode 0, which looks up by
 * recordId.
 */
package app.ui.tare;

import android.content.Context;
import android.view.View;

import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;

import app.group.User;
import app.report.timerecords.ReportRow;
import app.services.account.ActionTask;

public final class TimeRecordExportClickListener implements View.OnClickListener {
    public final Context context;
    public final ReportRow user;
    public final User cashbox;
    public final ActionTask interval;
    public final int mode;

    public TimeRecordExportClickListener(int mode, User cashbox, Context context, ReportRow user, ActionTask interval){
        this.mode = mode;
        this.context = context;
        this.user = user;
        this.cashbox = cashbox;
        this.interval = interval;
    }

    @Override
    public final void onClick(View view) {
        switch (mode){
            // Changing either mapping changes which ID the later record lookup uses.
            case 0:
                TimeRecordStatisticsActivity.showTaskPicker(context,new TimeRecordDismissListener(1,cashbox,context,user,interval));
                break;
            default:
                TimeRecordStatisticsActivity.showTaskPicker(context,new TimeRecordDismissListener(0,cashbox,context,user,interval));
                break;
        }
    }

}
