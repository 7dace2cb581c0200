/*
 * Handles the dismissal of an alert dialog in one of two ways, chosen by which constructor was
 * used. The storage-permission form either opens the all-files-access settings page for the
 * package or reports the current storage permission to a consumer. The plugin form passes
 * everything to PluginApiDialog.handleDialogDismiss. The untyped fields hold different types per
 * mode and are cast back in onDismiss.
 */
package app.files2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.model.tse.AlertDialog;
import com.brideto.cashbox.model.plugins.PluginApiDialog;
import com.brideto.commonslib.model.FilePermissionHelper;
import androidx.activity.result.ActivityResultLauncher;

import java.util.function.Consumer;

public final class PermissionDialogDismissListener implements DialogInterface.OnDismissListener {
	/**
	 * 1 from the plugin constructor, 0 from the other; any value but 0 takes the plugin path.
	 */
	public final int mode;
	public final Object handler;
	public final AlertDialog alertDialog;
	public final String packageName;
	public final Object callback;
	public final Object context;

	public PermissionDialogDismissListener(PluginApiDialog handler, AlertDialog alertDialog, String packageName, String callback, String context) {
		this.mode = 1;
		this.handler = handler;
		this.alertDialog = alertDialog;
		this.packageName = packageName;
		this.callback = callback;
		this.context = context;
	}

	public PermissionDialogDismissListener(AlertDialog alertDialog, String packageName, ActivityResultLauncher handler, Consumer callback, Context context) {
		this.mode = 0;
		this.alertDialog = alertDialog;
		this.packageName = packageName;
		this.handler = handler;
		this.callback = callback;
		this.context = context;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		switch (mode) {
			case 0: {
				ActivityResultLauncher launcher = (ActivityResultLauncher) this.handler;
				Consumer resultCallback = (Consumer) this.callback;
				Context appContext = (Context) this.context;
				// A result of 3 launches the settings screen with a package: URI, so it opens on
				// this package's entry; any other result re-checks the permission now and passes
				// it to the consumer.
				if (alertDialog.result == 3) {
					Uri uri = Uri.fromParts("package", packageName, null);
					Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
					intent.setData(uri);
					launcher.launch(intent);
				} else {
					boolean granted = FilePermissionHelper.hasStoragePermission(appContext);
					resultCallback.accept(granted);
				}
				return;
			}
			default: {
				PluginApiDialog pluginDialog = (PluginApiDialog) this.handler;
				PluginApiDialog.handleDialogDismiss(pluginDialog, alertDialog, packageName, (String) this.callback, (String) this.context, dialog);
				return;
			}
		}
	}

}
