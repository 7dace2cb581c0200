/*
 * Reacts to the closing of a task-selection dialog by opening record details for the chosen task.
 * The dialog must be a SelectionDialog, or the cast fails. Mode 0 looks up the TimeRecord by the
 * row's recordId, and every other mode looks it up by userId. Nothing happens unless the dialog
 * closed with result code 2 and an item is selected. The looked-up record may be null and is
 * passed on as is.
 */
package app.ui.tare;

import android.content.Context;
import android.content.DialogInterface;

import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;

import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.notification.SelectionDialog;
import app.report.timerecords.ReportRow;
import app.services.account.ActionTask;

public final class TimeRecordDismissListener implements DialogInterface.OnDismissListener {
    public final Context context;
    public final ReportRow user;
    public final User cashbox;
    public final ActionTask interval;
    public final int mode;

    public TimeRecordDismissListener(int mode, User cashbox, Context context, ReportRow user, ActionTask interval){
        this.mode = mode;
        this.user = user;
        this.context = context;
        this.cashbox = cashbox;
        this.interval = interval;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode){
            case 0->{
                SelectionDialog d = (SelectionDialog) dialog;
                // Any result code other than 2 ends the dismissal with no action.
                if (d.resultCode == 2){
                    TimeRecordTask t = (TimeRecordTask) d.getSelectedItem();
                    // The lookup runs before the selection is checked, so it happens even when no
                    // task was chosen.
                    TimeRecord record = TimeRecord.findById(user.recordId);
                    if (t != null){
                        TimeRecordStatisticsActivity.showRecordDetails(context,cashbox,t,record,interval);
                    }
                }
            }
            default->{
                SelectionDialog d = (SelectionDialog) dialog;
                if (d.resultCode == 2){
                    TimeRecordTask t = (TimeRecordTask) d.getSelectedItem();
                    TimeRecord record = TimeRecord.findById(user.userId);
                    if (t != null){
                        TimeRecordStatisticsActivity.showRecordDetails(context,cashbox,t,record,interval);
                    }
                }
            }
        }
    }
}
