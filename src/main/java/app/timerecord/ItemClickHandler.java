/*
 * Handles taps in three lists of the time recording overview, chosen by the kind number. Kind 0
 * selects a time record from the task grid, and kind 1 opens the edit dialog for a time record
 * after permission checks. Any other kind logs the tapped user in or out. The edit dialog's
 * closing is handled by DismissHandler kind 0, which receives this handler to reach the overview
 * activity.
 */
package app.timerecord;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.async.ItemStatus;
import analytics.Sounds;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.ui.helpers.AppUtils;
import app.files2.ImageHelper;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

import java.util.Objects;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int kind;
    /**
     * Shared with DismissHandler kind 0, which uses it to refresh the overview after an edit or
     * delete.
     */
    public final TimeRecordOverviewActivity timeRecordOverviewActivity;

    public ItemClickHandler(TimeRecordOverviewActivity timeRecordOverviewActivity, int kind) {
        this.kind = kind;
        this.timeRecordOverviewActivity = timeRecordOverviewActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int kind = this.kind;
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.timeRecordOverviewActivity;
        switch (kind) {
            case 0:
                TaskGridAdapter taskGridAdapter = (TaskGridAdapter) adapterView.getAdapter();
                // A grid without an adapter ignores the tap. Otherwise the item id at that
                // position, not the position itself, chooses the record.
                if (taskGridAdapter != null) {
                    long itemId = taskGridAdapter.getItemId(position);
                    ac.DateTimeFormatter dateFormatter = TimeRecordOverviewActivity.DATE_FORMATTER;
                    timeRecordOverviewActivity.selectTimeRecord(itemId, true);
                    return;
                }
                return;
            case 1:
                // A user id of -1 for either the logged-in or the selected user blocks editing
                // with a no-permission toast naming time recording.
                if (User.currentUser().userId == -1 || timeRecordOverviewActivity.selectedUser.userId == -1) {
                    ac.DateTimeFormatter dateFormatter2 = TimeRecordOverviewActivity.DATE_FORMATTER;
                    AppUtils.showToastNoIcon(timeRecordOverviewActivity, timeRecordOverviewActivity.getString(R.string.lbl_noPermissionFor).replace("$1", timeRecordOverviewActivity.getString(R.string.lbl_timeRecording)), 900);
                    return;
                }
                // Editing one's own records needs CHANGE on TIME_RECORDING. Editing another user's
                // records needs CHANGE on TIME_RECORDING_FOREIGN, and each refusal names the
                // missing right in its toast.
                if (User.currentUser().userId == timeRecordOverviewActivity.selectedUser.userId && !User.currentUser().hasPermission(PermissionKey.TIME_RECORDING, PermissionAction.CHANGE)) {
                    AppUtils.showToastNoIcon(timeRecordOverviewActivity, timeRecordOverviewActivity.getString(R.string.lbl_noPermissionFor).replace("$1", timeRecordOverviewActivity.getString(R.string.lbl_timeRecordingChange)), 900);
                    return;
                } else if (User.currentUser().userId == timeRecordOverviewActivity.selectedUser.userId || User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_FOREIGN, PermissionAction.CHANGE)) {
                    TimeRecord timeRecord = (TimeRecord) ((TimeRecordAdapter) adapterView.getAdapter()).getItem(position);
                    TimeRecordEditDialog timeRecordEditDialog = new TimeRecordEditDialog(timeRecordOverviewActivity);
                    TimeRecordTask task = timeRecord.task;
                    timeRecordEditDialog.taskTextView.setText(task.name);
                    // A task with an image path gets an icon loaded with receiptWidthPx as both
                    // width and height. An empty path clears the icon.
                    if (task.getImagePath().length() > 0) {
                        String imagePath = task.getImagePath();
                        int iconSize = timeRecordOverviewActivity.receiptWidthPx;
                        timeRecordEditDialog.setTaskIcon(ImageHelper.loadImage(timeRecordOverviewActivity, imagePath, iconSize, iconSize, true));
                    } else {
                        timeRecordEditDialog.setTaskIcon(null);
                    }
                    timeRecordEditDialog.setDate(timeRecord.timeZoneTime);
                    timeRecordEditDialog.setTimeZone(timeRecord.timeZoneTime.d().e);
                    timeRecordEditDialog.checkFutureDate = true;
                    timeRecordEditDialog.show();
                    // The dialog, the record and this handler are handed to DismissHandler kind 0,
                    // which acts on the dialog's result when it closes.
                    timeRecordEditDialog.setOnDismissListener(new DismissHandler(0, this, timeRecordEditDialog, timeRecord));
                    return;
                } else {
                    AppUtils.showToastNoIcon(timeRecordOverviewActivity, timeRecordOverviewActivity.getString(R.string.lbl_noPermissionFor).replace("$1", timeRecordOverviewActivity.getString(R.string.lbl_timeRecordingChangeForeign)), 900);
                    return;
                }
            default:
                // With only one user in the list, a tap starts that user's session directly and
                // skips the login and logout handling below.
                User user = (User) timeRecordOverviewActivity.userListView.getAdapter().getItem(position);
                if (timeRecordOverviewActivity.userListView.getAdapter().getCount() == 1) {
                    TimeRecordOverviewActivity.startSessionForUser(timeRecordOverviewActivity, user);
                    return;
                }
                // A user whose status is not ACTIVE is logged off with the logout sound, the
                // selection is cleared and the view refreshed. If that user was the current one,
                // the lock screen opens.
                if (user.status != ItemStatus.ACTIVE) {
                    Sounds.soundPlayer.playLogoutSound();
                    user.logoff(true);
                    timeRecordOverviewActivity.selectedUser = null;
                    timeRecordOverviewActivity.refreshView();
                    if (user.isCurrent()) {
                        timeRecordOverviewActivity.startActivity(new Intent(Objects.requireNonNull(timeRecordOverviewActivity), LockscreenActivity.class));
                        return;
                    }
                    return;
                }
                // Tapping the user who is already current and ACTIVE changes nothing.
                if (user.isCurrent()) {
                    return;
                }
                Sounds.soundPlayer.playLoginSound();
                // The login argument is the negated QUICK_USER_SWITCH setting, and the user who is
                // now current becomes the selected one.
                user.login(!SettingKey.QUICK_USER_SWITCH.getBoolean());
                timeRecordOverviewActivity.selectedUser = User.currentUser();
                timeRecordOverviewActivity.refreshView();
                return;
        }
    }
}
