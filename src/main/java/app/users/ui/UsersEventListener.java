/*
 * Passes several kinds of event from the users screen to the activity: spinner choices, list
 * edits, card presence, tag reads, scanned codes and a clicked link. Most handlers save the
 * current user and then refresh the list and view. The mode given to the constructor matters only
 * for spinner selections.
 */
package app.users.ui;

import app.group.PermissionKey;
import app.group.PermissionAction;
import app.group.User;
import app.group.UserGroup;

import app.async.ItemStatus;

import app.settings3.SettingKey;

import app.files2.Message2;

import app.model.tse.LinkCallback;

import app.notification.ListCallback;
import app.notification.OnSpinnerItemListener;

import app.ui.helpers.AppUtils;

import android.view.View;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import analytics.Sounds;

import scanner.CodeListener;

import java.util.List;

public final class UsersEventListener implements OnSpinnerItemListener, ListCallback, NfcTagListener, CodeListener, LinkCallback {
    private final UsersActivity activity;
    private final int mode;

    public UsersEventListener(UsersActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {

        switch(mode) {
            case 0:
                // Nothing happens until the activity's initialized flag is true. In mode 0, a
                // logged-in user who is not an admin may not choose an admin group. In that case
                // the spinner goes back to the user's current group and nothing is saved.
                if(activity.initialized) {
                    // fetch the group which has been selected
                    UserGroup userGroup = UserGroup.getById(id);

                    if(User.isLoggedIn() && !User.currentUser().isAdmin() && userGroup.isAdmin) {
                        // revert the selection in this case
                        int pos = ((EntryNameAdapter) activity.groupEditSpinner.getAdapter()).positionOfId(activity.currentUser.userGroupId);
                        activity.groupEditSpinner.setSelectedPosition(pos, false, true);
                        AppUtils.showToast(activity, activity.getString(R.string.lbl_notAllowed), 900);
                    } else {
                        activity.saveEntity();
                        activity.refreshList();
                        activity.updateView();
                    }
                }
                break;
            default:
                if (activity.initialized) {
                    activity.saveEntity();
                    activity.refreshList();
                    activity.updateView();
                }
        }
    }

    /**
     * Saves first, then updates the view before refreshing the list, which is the reverse of the
     * order used for spinner selections.
     */
    @Override
    public void onItemsChanged(List items) {
        activity.saveEntity();
        activity.updateView();
        activity.refreshList();
    }

    @Override
    public void onCardPresenceChanged(boolean present) {
        activity.updateView();
    }

    @Override
    public void onTagResult(Message2 result, String serial) {
        // Warnings and errors are both shown, but only an error stops the lookup, so a warning
        // still searches for the user.
        if(result.isWarningOrError()) {
            AppUtils.showMessageToast(activity, result, 0);
        }
        if(!result.isError()) {
            boolean found = false;
            // Each ACTIVE user whose hasCashbox matches the serial is selected in turn, refreshing
            // the list and view each time. If several match, the last one in list order ends up as
            // currentUser.
            for(User user: (java.util.List<User>) User.listUsers(false)) {
                if (user.status == ItemStatus.ACTIVE && user.hasCashbox(serial)) {
                    activity.currentUser = user;
                    activity.refreshList();
                    activity.updateView();
                    found = true;
                }
            }
            if(!found) {
                AppUtils.showToast(activity, activity.getString(R.string.lbl_notFound), 900);
            }
        }
    }

    @Override
    public void onCodeScanned(String barcode) {
        Sounds.soundPlayer.playBeep();
        // Puts the scan on a new line unless the field is empty or already ends with a line break.
        // For example, 100 plus a scan of 200 gives 100, a line break, then 200.
        activity.numberInput.setText(activity.numberInput.getText() + (activity.numberInput.getText().length()!=0 && !activity.numberInput.getText().toString().endsWith("\n")? "\n" : "") + barcode);
    }

    @Override
    public void onLinkClicked(final String link) {
        if("activateUserMgmt".equals(link)) {
            // Needs the BASICSETTINGS permission with ALLOWED. Without it, a toast names basic
            // settings by replacing $1 in the message. With it, SECURITY_HANDLING is set to 2.
            if(!User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
                AppUtils.showToastShort(activity, activity.getString(R.string.lbl_noPermissionFor).replace("$1",
                        activity.getString(R.string.lbl_basicSettings)));
            } else {
                // enable the security handling setting
                SettingKey.SECURITY_HANDLING.setValue(2L);
                AppUtils.showToast(activity, activity.getString(R.string.lbl_enabled), 900);
            }
        }
    }
}
