/*
 * Handles the outcome of a storage permission request for a FilePermissionHelper, branching on a
 * mode fixed at construction. Modes 0 and 1 re-check storage permission on the helper's activity
 * and report it. Other modes read per-permission grants and report success when read and write
 * were both granted. They report failure when a rationale would still be shown for both, and
 * otherwise show a non-closable dialog that offers the Android settings screen.
 */
package app.files2;

import android.app.Activity;

import app.model.tse.AlertDialog;
import app.notification.DismissListener;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import app.compat.DisplayProvider;
import app.selection.DiscountSelectionListener;
import androidx.activity.result.ActivityResultLauncher;

import java.util.Map;
import java.util.function.Consumer;

public final class StoragePermissionCallback implements DiscountSelectionListener {
	public final int mode;
	public final FilePermissionHelper helper;

	public StoragePermissionCallback(FilePermissionHelper helper, int mode) {
		this.mode = mode;
		this.helper = helper;
	}

	@Override
	public final void onResult(Object value) {
		switch (mode) {
			case 0:
			case 1: {
				Activity activity = helper.activity;
				// With no activity, the callback is never called.
				if (activity != null) {
					boolean hasPermission = FilePermissionHelper.hasStoragePermission(activity);
					helper.resultCallback.accept(hasPermission);
				}
				return;
			}
			default: {
				// value holds the granted state per requested permission
				Map grants = (Map) value;
				Consumer callback = helper.resultCallback;
				// Set on every call in this mode, before the activity and launcher checks.
				helper.requestPending = true;
				if (helper.activity != null && helper.externalStorageSettingsLauncher != null) {
					// A missing entry gives null, which counts as not granted.
					boolean readGranted = grants.get("android.permission.READ_EXTERNAL_STORAGE") == Boolean.TRUE;
					boolean writeGranted = grants.get("android.permission.WRITE_EXTERNAL_STORAGE") == Boolean.TRUE;
					if (readGranted && writeGranted) {
						callback.accept(Boolean.TRUE);
					} else if (DisplayProvider.shouldShowRationale(helper.activity, "android.permission.READ_EXTERNAL_STORAGE")
						&& DisplayProvider.shouldShowRationale(helper.activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
						callback.accept(Boolean.FALSE);
					} else {
						String packageName = helper.packageName;
						Activity activity = helper.activity;
						ActivityResultLauncher launcher = helper.externalStorageSettingsLauncher;
						AlertDialog dialog = new AlertDialog(activity);
						dialog.setMessageText(R.string.txt_storagePermissionRationale);
						dialog.setClosable(false);
						dialog.setPositiveButtonText(R.string.lbl_androidsettings);
						dialog.setNegativeButtonText(R.string.lbl_cancel);
						// The dismiss handling receives the dialog, package name, settings
						// launcher and callback to act on the chosen button.
						dialog.setOnDismissListener(new DismissListener(3, dialog, packageName, launcher, callback));
						dialog.show();
					}
				}
				return;
			}
		}
	}

}
