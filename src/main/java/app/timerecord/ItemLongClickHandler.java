/*
 * Starts a session for the user whose row is long-pressed in the overview's user list, reading
 * that user from the list adapter at the pressed position. The boolean from startSessionForUser is
 * returned, and Android treats true as the long press being consumed.
 */
package app.timerecord;

import android.view.View;
import android.widget.AdapterView;

import app.group.User;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public final TimeRecordOverviewActivity timeRecordOverviewActivity;

    public ItemLongClickHandler(TimeRecordOverviewActivity timeRecordOverviewActivity) {
        this.timeRecordOverviewActivity = timeRecordOverviewActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.timeRecordOverviewActivity;
        return TimeRecordOverviewActivity.startSessionForUser(timeRecordOverviewActivity, (User) timeRecordOverviewActivity.userListView.getAdapter().getItem(position));
    }
}
