/*
 * Dispatches a click to one of three behaviours chosen by mode. The three constructor arguments
 * are stored as Object and cast only when clicked, so each mode needs arguments of matching types
 * or the click throws ClassCastException. Modes 0 and 1 look up a TimeRecord from a report row and
 * open the record dialog for it. Any other mode reads a note and a number from a dialog and stores
 * them in that dialog's payload before closing it.
 */
package app.ui.tare;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.files2.CodeMessage;
import app.group.TimeRecord;
import app.notification.MultiModeDialog;
import app.report.timerecords.ReportRow;
import app.services.account.ActionTask;

public final class TimeRecordDialogClickListener implements View.OnClickListener {
    public final Object data;
    public final Object view;
    public final Object extra;
    public final int mode;

    public TimeRecordDialogClickListener(int mode, Object data, Object view, Object extra) {
        this.mode = mode;
        this.data = data;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (mode){
            case 0 ->{
                // Mode 0 expects a ReportRow, a Context and an ActionTask, and it looks the record
                // up by the row's userId.
                ReportRow data = (ReportRow) this.data;
                Context view = (Context) this.view;
                ActionTask extra = (ActionTask) this.extra;
                TimeRecord user = TimeRecord.findById(data.userId);
                // When no record matches the ID, the click does nothing.
                if (user != null) {
                    TimeRecordStatisticsActivity.showRecordDialog(view,user,extra);
                }
            }
            case 1 ->{
                ReportRow data = (ReportRow) this.data;
                Context view = (Context) this.view;
                ActionTask extra = (ActionTask) this.extra;
                // Mode 1 differs from mode 0 only by looking up the row's recordId.
                TimeRecord record = TimeRecord.findById(data.recordId);
                if (record != null) {
                    TimeRecordStatisticsActivity.showRecordDialog(view,record,extra);
                }
            }
            default ->{
                // The default mode expects a MultiModeDialog, an EditText and a
                // NumberPickerWithLabel.
                MultiModeDialog dialog = (MultiModeDialog) this.data;
                EditText view = (EditText) this.view;
                NumberPickerWithLabel extra = (NumberPickerWithLabel) this.extra;
                String note = view.getText().toString();
                // The picker value is floored toward negative infinity, so 2.7 gives 2 and -0.5
                // gives -1.
                int code = (int) Math.floor(extra.parseValue(true));
                CodeMessage message = new CodeMessage(code, note);
                // The payload is set before dismissal, so anything that reacts to the dismiss can
                // already read the CodeMessage.
                dialog.payload = message;
                // выключаем
                dialog.dismiss();
            }
        }
    }
}
