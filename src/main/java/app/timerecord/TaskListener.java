/*
 * Handles input on the tasks screen: codes picked from a list are appended to the current task's
 * number, scanned codes are appended to the number input field, and item changes save the inputs
 * before views and list are redrawn. Multiple codes are kept one per line.
 */
package app.timerecord;

import android.widget.TextView;

import app.ui.helpers.AppUtils;
import analytics.Sounds;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.pepperm.cashbox.demo.R;
import java.util.List;
import app.notification.ListCallback;
import scanner.CodeListener;
import app.selection.DiscountSelectionListener;

public final class TaskListener implements ListCallback, CodeListener, DiscountSelectionListener
{
    public final TasksActivity activity;

    public TaskListener( TasksActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void addSerialNumber( Object object )
    {
        String newCode = ( String ) object;
        TasksActivity tasksActivity = this.activity;

        // contains checks substrings of the whole multi-line text, so e.g. adding 234 while 12345
        // is stored counts as a duplicate and only a 900 ms toast is shown.
        if( tasksActivity.currentTask.taskNumber.contains( newCode ) )
        {
            AppUtils.showToastWithDuration( tasksActivity, R.string.txt_numberDuplicate, 900 );
        }
        else
        {
            // The first code is stored alone; later ones follow a newline, e.g. A1 then B2 gives
            // A1\nB2.
            if( tasksActivity.currentTask.taskNumber.isEmpty() )
            {
                tasksActivity.currentTask.setTaskNumber( newCode );
            }
            else
            {
                tasksActivity.currentTask.setTaskNumber( tasksActivity.currentTask.taskNumber + "\n" + newCode );
            }
            tasksActivity.updateViews();
        }
    }

    @Override
    public void onCodeScanned( String code )
    {
        Sounds.soundPlayer.playSuccess();
        TasksActivity tasksActivity = this.activity;
        TextView textView = tasksActivity.numberInput;
        StringBuilder sb = new StringBuilder();
        sb.append( tasksActivity.numberInput.getText() );
        String prefix;

        // Each scanned code goes on its own line
        if( tasksActivity.numberInput.getText().length() != 0 )
        {
            // No separator goes before the first code or after text already ending in a newline,
            // e.g. A1\n plus B2 gives A1\nB2, not an empty line between them.
            prefix = tasksActivity.numberInput.getText().toString().endsWith( "\n" ) ? "" : "\n";
        }
        else
        {
            prefix = "";
        }
        sb.append( prefix );
        sb.append( code );
        textView.setText( sb.toString() );
    }

    @Override
    public void onItemsChanged( List list )
    {
        int flags = TasksActivity.DEFAULT_FLAGS;
        TasksActivity tasksActivity = this.activity;
        // Inputs are saved first so pending edits are stored before the views and the list are
        // rebuilt.
        tasksActivity.saveInputs();
        tasksActivity.updateViews();
        tasksActivity.refreshList();
    }
}
