/*
 * Lock screen listener for NFC tags and sync events. A tag result first shows any warning or error
 * message. Unless that message is an error, each active user whose hasCashbox matches the tag UID
 * is logged in; with no match, a failure sound and toast follow. Changes in card presence redraw
 * the lock screen, and sync operation 6 reloads its user list.
 */
package app.cashbox.ui;

import app.async.ItemStatus;
import app.files2.Message2;
import app.group.User;
import app.log.AppLogger;
import app.settings3.SettingKey;
import app.sync.SyncListener;
import app.ui.helpers.AppUtils;
import analytics.Sounds;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import java.util.Iterator;

public final class LockscreenNfcListener implements SyncListener, NfcTagListener {
	public final LockscreenActivity activity;

	public LockscreenNfcListener(LockscreenActivity activity) {
		this.activity = activity;
	}

	@Override
    public void onTagResult(Message2 msg, String tagUid) {
		LockscreenActivity face = this.activity;
		// Warnings are shown but still allow the lookup below; only an error stops it.
		if (msg.isWarningOrError()) {
			AppUtils.showMessageToast(face, msg, 0);
		}
		if ( ! msg.isError()) {
			boolean success = false;
			Iterator userIter = User.listUsers(false).iterator();
			while (userIter.hasNext()) {
				User user = (User) userIter.next();
				// Like the scanner path, this loop does not stop at the first match.
				if (user.status == ItemStatus.ACTIVE && user.hasCashbox(tagUid)) {
					Sounds.soundPlayer.playSuccess();
					user.login( ! SettingKey.QUICK_USER_SWITCH.getBoolean());
					AppLogger.warn("LockscreenActivity.onTagDiscovered: User found!");
					face.leaveLockscreen();
					AppUtils.showToastNoIcon(face, face.getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
					success = true;
				}
			}
			if ( ! success) {
				Sounds.soundPlayer.playError();
				AppUtils.showToastNoIcon(face, face.getString(R.string.lbl_login_failure) + "\n" + face.getString(R.string.txt_userNumberUnknown), 900);
			}
		}
	}

    @Override
    public void onCardPresenceChanged(boolean present) {
	    this.activity.refreshDisplay();
    }

    @Override
    public void onSyncEvent(int operation) {
	    // Every other sync operation is ignored.
	    if (operation == 6) {
		    this.activity.updateUserList(true);
	    }
    }
}
