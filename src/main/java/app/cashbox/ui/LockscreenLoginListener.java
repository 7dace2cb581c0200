/*
 * Logs a user in from the lock screen after a code scan or after a Torratec scan that reports a
 * user. For a raw code, each active user whose hasCashbox matches is logged in and the lock screen
 * is left; if none matches, an error sound and a failure toast follow. Login gets the inverse of
 * the quick user switch setting, and the success toast puts the user's name in place of "$1".
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.main.LockscreenActivity;
import com.pepperm.cashbox.demo.R;

import analytics.Sounds;
import app.async.ItemStatus;
import app.settings3.SettingKey;
import app.group.User;
import app.log.AppLogger;
import app.ui.helpers.AppUtils;
import app.torratec.TorratecScanCallback;
import scanner.CodeListener;

import java.util.Iterator;

public final class LockscreenLoginListener implements CodeListener, TorratecScanCallback {
	public final LockscreenActivity activity;

	public LockscreenLoginListener(LockscreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCodeScanned(String rawCode) {
		boolean success = false;
		Iterator userIter = User.listUsers(false).iterator();
		// The loop does not stop at the first match, so every matching active user is logged in in
		// turn.
		while (userIter.hasNext()) {
			User user = (User) userIter.next();
			if (user.status == ItemStatus.ACTIVE && user.hasCashbox(rawCode)) {
				Sounds.soundPlayer.playSuccess();
				user.login( ! SettingKey.QUICK_USER_SWITCH.getBoolean());
				AppLogger.warn("LockscreenActivity.onScanResult: User found!");
				activity.leaveLockscreen();
				AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
				success = true;
			}
		}
		if ( ! success) {
			Sounds.soundPlayer.playError();
			AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_login_failure) + "\n" + activity.getString(R.string.txt_userNumberUnknown), 900);
		}
	}

    @Override
    public void onCancel2() {
        // not used
    }

    @Override
    public void onScanned(User user, String rawCode) {
        // A null user means the scan found no account, so only the error sound plays and no toast
        // is shown.
        if (user != null) {
            Sounds.soundPlayer.playSuccess();
            user.login( ! SettingKey.QUICK_USER_SWITCH.getBoolean());
            AppLogger.warn("LockscreenActivity.onUserKeyDetected: Login user");
            final LockscreenActivity face = activity;
            face.leaveLockscreen();
            AppUtils.showToastNoIcon(face, face.getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
        } else {
            Sounds.soundPlayer.playError();
        }
    }
}
