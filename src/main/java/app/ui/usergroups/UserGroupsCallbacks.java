/*
 * Collects three UserGroupsActivity callbacks in one object. A link click enables user management
 * when the current user holds basic-settings permission. A selection button starts a
 * service-account connection behind a waiting dialog. A sync event of 6 reloads the group list.
 */
package app.ui.usergroups;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.dialogs.ResultConsumer;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionCallback;

import app.model.tse.SimpleAlertDialog;
import app.model.tse.LinkCallback;

import app.sync.SyncListener;

import app.cashbox.data.Cashbox;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

public final class UserGroupsCallbacks implements LinkCallback, SyncListener, SelectionCallback {

    public final UserGroupsActivity activity;

    public UserGroupsCallbacks(UserGroupsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLinkClicked(String link) {
        final UserGroupsActivity activity = this.activity;
        // Links other than "activateUserMgmt" are ignored.
        if ("activateUserMgmt".equals(link)) {
            User currentUser = User.currentUser();
            // Only a user with BASICSETTINGS set to ALLOWED may change SECURITY_HANDLING; anyone
            // else gets a short toast instead.
            if (currentUser.hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
                SettingKey.SECURITY_HANDLING.setNumber(2);
                AppUtils.showToastNoIcon(
                        activity,
                        activity.getString(R.string.lbl_enabled),
                        900
                );
            } else {
                AppUtils.showToastShort(
                        activity,
                        activity
                                .getString(R.string.lbl_noPermissionFor)
                                .replace("$1", activity.getString(R.string.lbl_basicSettings))
                );
            }
        }
    }

    @Override
    public void onButtonSelected(SelectionButtonWithLabel button) {
        final UserGroupsActivity activity = this.activity;
        // The indeterminate waiting dialog is shown before the connection starts, and it is passed
        // to ResultConsumer together with the pressed button.
        final SimpleAlertDialog alertDialog = new SimpleAlertDialog(activity);
        alertDialog.setIndeterminateVisible(true);
        alertDialog.setMessageResource(R.string.lbl_waitForResponse);
        alertDialog.show();
        Cashbox.connectWithServiceAccount(
                activity,
                new ResultConsumer(
                        activity,
                        alertDialog,
                        button,
                        2
                )
        );
    }

    @Override
    public void onSyncEvent(int event) {
        // Only event 6 triggers a reload; every other event is ignored.
        switch (event) {
            case 6:
                this.activity.reloadList();
                break;
        }
    }

}
