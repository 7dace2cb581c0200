/*
 * Handles input for the users screen: numbers chosen in a selection, barcodes scanned into the
 * number field, codes scanned into the search field, sync events, and a button that connects with
 * a service account. It works on public fields of the given UsersActivity, mainly currentUser,
 * numberInput and searchEditText.
 */
package app.users.ui;

import android.view.KeyEvent;

import app.dialogs.ResultConsumer;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.users.UsersActivity;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionCallback;

import app.sync.SyncListener;

import app.torratec.TorratecScanCallback;

import scanner.CodeListener;

import app.selection.DiscountSelectionListener;

import app.model.tse.SimpleAlertDialog;

import app.cashbox.data.Cashbox;

import app.ui.helpers.AppUtils;

import analytics.Sounds;

import app.group.User;

public final class UsersInputListener implements SelectionCallback, SyncListener, TorratecScanCallback, CodeListener, DiscountSelectionListener {
    public final UsersActivity activity;

    public UsersInputListener(UsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNumberAdded(final Object o) {
        String userNumber = (String)o;

        // The duplicate check is a substring test on the joined number text, so 12 counts as
        // present when 3123 is stored. Otherwise the number is stored alone if none exists yet, or
        // added on a new line.
        if(activity.currentUser.getUserNumber().contains(userNumber)) {
            AppUtils.showToastWithDuration(activity, R.string.txt_numberDuplicate, 900);
        } else if(activity.currentUser.getUserNumber().isEmpty()) {
            activity.currentUser.setUserNumber(userNumber);
        } else {
            activity.currentUser.setUserNumber(activity.currentUser.getUserNumber() + "\n" + userNumber);
        }
    }

    @Override
    public void onScanned(User user, String barcode) {
        // Empty barcodes are ignored, and so are scans made while the number field does not have
        // focus.
        if(barcode.length() > 0) {

            // when no user number field has focus, ignore this scan
            if(! activity.numberInput.hasFocus()) {
                return;
            }

            if (activity.currentUser == null || activity.currentUser.id == -1L) {
                // no user selected
                Sounds.soundPlayer.playError();
                AppUtils.showToastWithDuration(activity, R.string.txt_dataNoEntrySelected, 900);
            } else {

                activity.saveEntity();

                // check that this barcode is not yet in use for this user
                if(activity.currentUser.hasCashbox(barcode)) {
                    Sounds.soundPlayer.playBeep();
                    AppUtils.showToastWithDuration(activity, R.string.txt_numberDuplicate, 900);
                    return;
                }

                Sounds.soundPlayer.playBeep();
                activity.numberInput.setText(activity.numberInput.getText() + (activity.numberInput.getText().length()>0 && !activity.numberInput.getText().toString().endsWith("\n")? "\n" :
                        "") + barcode);
                // Moves the cursor to the end of the appended text.
                activity.numberInput.setSelection(activity.numberInput.getText().length());
                activity.saveEntity();
                activity.updateView();
            }
        }
    }

    @Override
    public void onCancel2() {
        // nothing to do
    }

    @Override
    public void onButtonSelected(SelectionButtonWithLabel selectionButtonWithLabel) {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(activity);
        dialog.setProgressVisible(true);
        dialog.setMessageResource(R.string.lbl_waitForResponse);
        dialog.show();
        // The dialog, this listener, the button and the value 3 go into the ResultConsumer that is
        // passed to connectWithServiceAccount.
        Cashbox.connectWithServiceAccount(activity, new ResultConsumer(this, dialog, selectionButtonWithLabel, 3));
    }

    @Override
    public void onSyncEvent(int eventType) {
        // Only sync event type 6 refreshes the list; all other types are ignored.
        if (eventType == 6) {
            activity.refreshList();
        }
    }

    @Override
    public void onCodeScanned(String barcode) {
        // Replaces the search text with the scan, puts the cursor at the end, then sends an Enter
        // key-down to the activity, as if the code had been typed and Enter pressed.
        Sounds.soundPlayer.playBeep();
        activity.searchEditText.setText(barcode);
        activity.searchEditText.setSelection(activity.searchEditText.getText().length(), activity.searchEditText.getText().length());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
