/*
 * Handles taps on the buttons of the users screen. One class serves several buttons: the mode
 * given to the constructor picks the action in onClick. Modes 1 to 3 open another screen for the
 * selected user, mode 0 opens a password screen, mode 4 fills in the next user number, and the
 * other modes set the selected user's status. Every branch reads or changes public state of the
 * given UsersActivity, mainly currentUser and its views.
 */
package app.users.ui;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;

import app.group.User;

import app.ui.helpers.AppUtils;

public final class ButtonClickListener implements View.OnClickListener {
    private final UsersActivity activity;
    /**
     * Picks the branch in onClick. Values 0 to 6 each have their own case, and any other value
     * falls to the default branch.
     */
    private final int mode;

    public ButtonClickListener(UsersActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(mode) {
            case 0:
                // Opens the password screen with exit allowed. Its result goes back to the
                // activity's onActivityResult under request code 5.
                final Intent intent = new Intent(activity, PasswordActivity.class);
                intent.putExtra("message", R.string.txt_passwordNew);
                intent.putExtra("allowExit", true);
                activity.startActivityForResult(intent, 5);
                break;
            case 1:
                // An id of -1 marks that no user is selected. In that case only a toast is shown,
                // with duration 900, and no screen opens; cases 2 and 3 use the same guard.
                if(activity.currentUser.id == -1L) {
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataNoEntrySelected, 900);
                } else {
                    Intent logIntent = new Intent(activity, ProtocolActivity.class);
                    logIntent.putExtra("entityTypeID", 9);
                    logIntent.putExtra("entityID", activity.currentUser.id);
                    activity.startActivity(logIntent);
                }
                break;
            case 2:
                if(activity.currentUser.id == -1L) {
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataNoEntrySelected, 900);
                } else {
                    Intent statsIntent = new Intent(activity, ProductsTurnoverActivity.class);
                    statsIntent.putExtra("userID", activity.currentUser.id);
                    // The turnover screen gets this user's id and the fixed interval string
                    // THIS_YEAR.
                    statsIntent.putExtra("dateInterval", "THIS_YEAR");
                    activity.startActivity(statsIntent);
                }
                break;
            case 3:
                if(activity.currentUser.id == -1L) {
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataNoEntrySelected, 900);
                } else {
                    Intent receiptsIntent = new Intent(activity, ReceiptsSelectionActivity.class);
                    receiptsIntent.putExtra("userID", activity.currentUser.id);
                    receiptsIntent.putExtra("showAllReceipts", true);
                    receiptsIntent.putExtra("allowReceiptCreation", true);
                    activity.startActivity(receiptsIntent);
                }
                break;
            case 4:
                // get the highest existing user number and increase by 1
                long maxNumber = 0;
                for (User user : (java.util.List<User>) User.listUsers(false)) {
                    try {
                        // Any number that does not parse as a long throws and is skipped,
                        // including text or several numbers joined by line breaks. For example,
                        // 10003, 12 and abc give a maximum of 10003.
                        long userNumber = Long.parseLong(user.getUserNumber());
                        if (userNumber > maxNumber) {
                            maxNumber = userNumber;
                        }
                    } catch (NumberFormatException ignored) {
                        // skip this user
                    }
                }
                // If no number parses to a positive value, the base is 10000, so the first
                // generated number is 10001.
                if (maxNumber == 0) {
                    maxNumber = 10000;
                }
                // The text is set before saveEntity and then updateView run. For example, a
                // maximum of 10003 writes 10004.
                activity.numberInput.setText(Long.toString(maxNumber + 1));
                activity.saveEntity();
                activity.updateView();
                break;
            case 5:
                // Exactly one of the three toggles ends up checked, matching the status stored on
                // currentUser, and then the list is refreshed.
                activity.statusActiveToggle.setChecked(true);
                activity.statusInactiveToggle.setChecked(false);
                activity.statusHiddenToggle.setChecked(false);
                activity.currentUser.setStatus(ItemStatus.ACTIVE);
                activity.refreshList();
                break;
            case 6:
                activity.statusActiveToggle.setChecked(false);
                activity.statusInactiveToggle.setChecked(true);
                activity.statusHiddenToggle.setChecked(false);
                activity.currentUser.setStatus(ItemStatus.INACTIVE);
                activity.refreshList();
                break;
            // Any mode other than 0 to 6 makes the user INVISIBLE.
            default:
                activity.statusActiveToggle.setChecked(false);
                activity.statusInactiveToggle.setChecked(false);
                activity.statusHiddenToggle.setChecked(true);
                activity.currentUser.setStatus(ItemStatus.INVISIBLE);
                activity.refreshList();
        }
    }

}
