/*
 * Click handler for the three buttons of TimeRecordEditDialog: each instance carries a button code
 * and records a matching result code on the dialog before dismissing it. Code 0 (close) may refuse
 * to close when the chosen start date lies in the future, code 1 (cancel) records 2, and any other
 * code (delete) records 3.
 */
package app.timerecord;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import java.util.concurrent.atomic.AtomicReference;

import app.ui.helpers.AppUtils;
import time.Timestamps;
import time.DateTimeValue;

public final class DialogButtonListener implements View.OnClickListener
{
    public final int type;
    public final TimeRecordEditDialog dialog;

    public DialogButtonListener( TimeRecordEditDialog timeRecordEditDialog, int i )
    {
        this.type = i;
        this.dialog = timeRecordEditDialog;
    }

    @Override
    public final void onClick( View view )
    {
        int i = this.type;
        TimeRecordEditDialog timeRecordEditDialog = this.dialog;
        switch( i )
        {
            case 0:
                // Close button: a start date in the future is rejected while the check is enabled
                if( timeRecordEditDialog.checkFutureDate )
                {
                    DateTimeValue selectedDate = timeRecordEditDialog.datePicker.getDate();
                    // getClass() throws NullPointerException here if the picker returns no date,
                    // before any comparison.
                    selectedDate.getClass();
                    AtomicReference reference = Timestamps.current;
                    long now = System.currentTimeMillis();
                    // Compared in epoch milliseconds against the device clock: e.g. a picked 10:05
                    // at 10:00 shows a toast for 2500 ms and keeps the dialog open with result
                    // unchanged.
                    if( selectedDate.getMillis() > now )
                    {
                        AppUtils.showToastNoIcon(
                            timeRecordEditDialog.getContext(),
                            timeRecordEditDialog.getContext().getString( R.string.lbl_timeRecordFutureNotAllowed ),
                            2500
                        );
                        return;
                    }
                    else
                    {
                        // result is written before dismiss() so it is already in place when the
                        // dismissal is handled; the future check is then switched off for any
                        // later use of this dialog.
                        timeRecordEditDialog.result = 1;
                        timeRecordEditDialog.dismiss();
                        timeRecordEditDialog.checkFutureDate = false;
                        return;
                    }
                }
                else
                {
                    // With the check off, close always succeeds with result 1.
                    timeRecordEditDialog.result = 1;
                    timeRecordEditDialog.dismiss();
                    return;
                }

            case 1:
                timeRecordEditDialog.result = 2;
                timeRecordEditDialog.dismiss();
                break;

            default:
                timeRecordEditDialog.result = 3;
                timeRecordEditDialog.dismiss();
                break;
        }
    }
}
