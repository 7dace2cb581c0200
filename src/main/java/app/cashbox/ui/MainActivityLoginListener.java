/*
 * Handles user scans, NFC tag reads and a cancel callback for the main activity. A recognized user
 * is logged in and the screen refreshed, a tag's hex is entered as a search, and a cancel runs the
 * lock-screen command.
 */
package app.cashbox.ui;

import android.view.KeyEvent;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.torratec.TorratecScanCallback;
import app.files2.Message2;
import app.group.User;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import analytics.Sounds;

public final class MainActivityLoginListener implements NfcTagListener, TorratecScanCallback {
    public final MainActivity activity;

    public MainActivityLoginListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Card presence changes are ignored.
     */
    @Override
    public void onCardPresenceChanged(boolean isPresent) {

    }

    @Override
    public void onScanned(User user, String probable_alias) {
        // A null user only plays the error sound.
        if (user != null) {
            Sounds.soundPlayer.playSuccess();
            var mainActivity = activity;
            mainActivity.memorizeUserContext();

            // The current transaction is replaced unless quick user switching is on.
            var replaceTransaction = !SettingKey.QUICK_USER_SWITCH.getBoolean();
            user.login(replaceTransaction);
            mainActivity.refreshAfterLogin();

            mainActivity.updateLayout();

            // The "$1" placeholder in the success text is replaced by the user's name.
            String name = mainActivity.getString(R.string.lbl_login_success).replace("$1", user.getName());
            AppUtils.showToastNoIcon(mainActivity, name, 900);
        } else {
            Sounds.soundPlayer.playError();
        }
    }

    @Override
    public void onCancel2() {
        ActionCommand lockScreenCommand = Command2.LOCKSCREEN.command;
        MainActivity mainActivity = activity;
        lockScreenCommand.init(mainActivity, mainActivity.commandListener);
        lockScreenCommand.setReceipt(mainActivity.receiptView.getReceipt());
        // The command gets the activity, its listener and the current receipt first, and runs only
        // when validate returns 0.
        if (lockScreenCommand.validate() == 0) {
            lockScreenCommand.execute();
        }
    }

    @Override
    public void onTagResult(Message2 message, String tagHex) {
        // Warnings and errors both play a sound and show the message, but only an error stops the
        // tag hex from being searched.
        if (message.isWarningOrError()) {
            Sounds.soundPlayer.playError();
            int error = MainActivity.receiptWidthMaxPx;
            AppUtils.showMessageToast(this.activity, message, 0);
        }
        if (!message.isError()) {
            MainActivity mainActivity = this.activity;
            // Keyboard mode 4 is set, the hex goes into the search field and an Enter key-down is
            // sent, the same path a scanned barcode takes.
            mainActivity.setKeyboardMode(4);
            mainActivity.searchEdit.setText(tagHex);
            mainActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }
}
