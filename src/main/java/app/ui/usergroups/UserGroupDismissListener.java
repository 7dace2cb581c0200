/*
 * Acts when an AlertDialog on the user groups screen is dismissed, and does something only when
 * the dialog's result is 3. Mode 0 then finishes the activity. Any other mode marks the current
 * group as deleted, logs and saves that once, shows a toast, and resets the selection before
 * refreshing the screen.
 */
package app.ui.usergroups;

import android.content.DialogInterface;

import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.group.UserGroup;
import app.model.tse.AlertDialog;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.pepperm.cashbox.demo.R;

public final class UserGroupDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final UserGroupsActivity activity;
    /**
     * The result is read from this stored dialog and not from the DialogInterface passed to
     * onDismiss.
     */
    public final AlertDialog dialog;

    public UserGroupDismissListener(UserGroupsActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        switch (this.mode) {
            case 0:
                int myResult = dialog.result;
                // Any other result simply lets the dialog close.
                if (myResult == 3) {
                    UserGroupsActivity activity = this.activity;
                    activity.finish();
                }
                return;
            default:
                int result = dialog.result;
                if (result == 3) {
                    UserGroupsActivity activity = this.activity;
                    UserGroup currentUserGroup = activity.currentUserGroup;
                    // A group that is already DELETED is not logged or saved again, but the toast
                    // and refresh below still run.
                    if (!(currentUserGroup.status == ItemStatus.DELETED)) {
                        ProtocolEntry.logDeleted(currentUserGroup.groupId, currentUserGroup.text, EntityType.USERGROUP);
                        // Deletion only changes the status and saves it; the record is not
                        // removed.
                        currentUserGroup.status = ItemStatus.DELETED;
                        currentUserGroup.save();
                    }
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataDeleteSuccess, 900);
                    // The selection is reset before reloadList and updateDetails so the details no
                    // longer show the deleted group.
                    activity.currentUserGroup = UserGroup.getById(-1);
                    activity.reloadList();
                    activity.updateDetails();
                }
                return;
        }
    }

}
