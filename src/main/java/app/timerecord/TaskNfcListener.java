/*
 * Selects a task on the tasks screen from a scanned code or an NFC tag. A scanned code is put into
 * the search field and the entry at position 0 of the task list becomes current; a tag id is
 * matched against every active task by prefix. Both paths end by refreshing the list and task
 * views, while card presence changes only redraw the views.
 */
package app.timerecord;

import app.files2.Message2;
import app.ui.helpers.AppUtils;
import analytics.Sounds;
import app.group.TimeRecordTask;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;
import scanner.CodeListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskNfcListener implements NfcTagListener, CodeListener
{
    public final TasksActivity activity;

    public TaskNfcListener( TasksActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onCodeScanned( String code )
    {
        Sounds.soundPlayer.playSuccess();
        TasksActivity tasksActivity = this.activity;
        tasksActivity.searchEditText.setText( code );
        EditTextImproved editTextImproved = tasksActivity.searchEditText;
        // Moves the cursor to the end of the inserted code.
        editTextImproved.setSelection( editTextImproved.getText().length(), tasksActivity.searchEditText.getText().length() );

        // Select the first task matching the scanned code
        if( tasksActivity.taskListView.getAdapter().getCount() > 0 )
        {
            tasksActivity.saveInputs();
            tasksActivity.currentTask = TimeRecordTask.findById( tasksActivity.taskListView.getAdapter().getItemId( 0 ) );
        }
        tasksActivity.updateViews();
        tasksActivity.refreshList();
    }

    @Override
    public void onCardPresenceChanged( boolean present )
    {
        int flags = TasksActivity.DEFAULT_FLAGS;
        this.activity.updateViews();
    }

    @Override
    public void onTagResult( Message2 resultMsg, String id )
    {
        boolean isWarningOrError = resultMsg.isWarningOrError();
        TasksActivity tasksActivity = this.activity;

        if( isWarningOrError )
        {
            int flags = TasksActivity.DEFAULT_FLAGS;
            AppUtils.showMessageToast( tasksActivity, resultMsg, 0 );
        }
        if( !resultMsg.isError() )
        {
            boolean found = false;
            // getActive's result is cast to ArrayList, so any other List type would throw
            // ClassCastException.
            Iterator<TimeRecordTask> it = ( ( ArrayList<TimeRecordTask> ) TimeRecordTask.getActive() ).iterator();
            // The loop doesn't stop at a match: each matching task becomes current and triggers a
            // refresh, so with two matches the second one ends up selected.
            while( it.hasNext() )
            {
                TimeRecordTask task = it.next();
                if( task.matchesPrefix( id ) )
                {
                    tasksActivity.currentTask = task;
                    tasksActivity.refreshList();
                    tasksActivity.updateViews();
                    found = true;
                }
            }

            // The not-found toast shows for 900 ms only when no active task matched; an error
            // result skips both the search and this toast.
            if( !found )
            {
                int flags = TasksActivity.DEFAULT_FLAGS;
                AppUtils.showToastNoIcon( tasksActivity, tasksActivity.getString( R.string.lbl_notFound ), 900 );
            }
        }
    }
}
