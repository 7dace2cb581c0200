/*
 * Handles several buttons on the user groups screen with one listener, where action picks the
 * behaviour. Actions 0, 8 and any unmatched value treat the three status buttons as an exclusive
 * set: they check exactly one button, set the matching status on the current group and reload the
 * list. Actions 1 to 7 pass the activity and the clicked view to the activity's static handlers.
 */
package app.ui.usergroups;

import android.view.View;

import app.async.ItemStatus;

import com.brideto.cashbox.view.usergroups.UserGroupsActivity;

public final class UserGroupsClickListener implements View.OnClickListener {
    /**
     * Actions 0 to 8 have their own cases; any other value sets the status to INACTIVE.
     */
    public final int action;
    public final UserGroupsActivity activity;

    public UserGroupsClickListener(UserGroupsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The buttons are set by hand so that exactly one of them is checked, matching the
                // status about to be set.
                activity.activeStatusButton.setChecked(false);
                activity.inactiveStatusButton.setChecked(false);
                activity.hiddenStatusButton.setChecked(true);
                activity.currentUserGroup.setStatus(ItemStatus.INVISIBLE);
                // The list is reloaded after setStatus so the row is restyled according to the new
                // status.
                activity.reloadList();
                break;
            case 1:
                // Each handler receives both the activity and the clicked view.
                UserGroupsActivity.handleCloseClick(activity, view);
                break;
            case 2:
                UserGroupsActivity.handleNewClick(activity, view);
                break;
            case 3:
                UserGroupsActivity.handleCopyClick(activity, view);
                break;
            case 4:
                UserGroupsActivity.handleDeleteClick(activity, view);
                break;
            case 5:
                UserGroupsActivity.handleUpClick(activity, view);
                break;
            case 6:
                UserGroupsActivity.handleDownClick(activity, view);
                break;
            case 7:
                UserGroupsActivity.handleProtocolClick(activity, view);
                break;
            case 8:
                activity.activeStatusButton.setChecked(true);
                activity.inactiveStatusButton.setChecked(false);
                activity.hiddenStatusButton.setChecked(false);
                activity.currentUserGroup.setStatus(ItemStatus.ACTIVE);
                // Action 8 checks only the active button and sets ACTIVE.
                activity.reloadList();
                break;
            default:
                // The default case checks only the inactive button and sets INACTIVE.
                activity.activeStatusButton.setChecked(false);
                activity.inactiveStatusButton.setChecked(true);
                activity.hiddenStatusButton.setChecked(false);
                activity.currentUserGroup.setStatus(ItemStatus.INACTIVE);
                activity.reloadList();
                break;
        }
    }
}
