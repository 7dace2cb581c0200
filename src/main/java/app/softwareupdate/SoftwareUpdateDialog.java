/*
 * Progress dialog that starts downloading an update package in a background task as soon as it is
 * built, then installs it. handleInstallPermission reacts to the dialog's result. Result 3 leads
 * to installation; on API 26 and later, if the app may not install packages, the system settings
 * screen opens first. Result 4 cancels the download and hands control back to the update task.
 * startInstall either forwards the file path through a supplied intent or opens the system package
 * installer through a content URI. DialogResultListener brings the activity results back here.
 */
package app.softwareupdate;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.helper.DbUtility;
import app.pelsavio.DismissHandler;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.model.tse.SimpleAlertDialog;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.model.devices.customerdisplay.BackgroundTask;
import com.pepperm.cashbox.demo.R;

import java.io.File;

public final class SoftwareUpdateDialog extends SimpleAlertDialog {
    /**
     * startInstall uses this file's absolute path, so it must be set before installation starts.
     */
    public File apkFile = null;
    public final BaseActivity activity;
    public final Intent installIntent;
    public BackgroundTask downloadTask = null;
    /**
     * UpdateProcessDismissListener sets this right after construction. It is used to report
     * acceptance and to resume the flow after a stop or a failed installation.
     */
    public UpdateInstallTask updateCallback = null;

    public SoftwareUpdateDialog(BaseActivity activity, String packageName, String str2, String str3, Intent intent) {
        super(activity);
        this.activity = activity;
        this.installIntent = intent;
        setNegativeButtonResource(R.string.lbl_cancel);
        // There is no positive button, only cancel, and touching outside the dialog does not close
        // it.
        setPositiveButton((String) null);
        setShowProgress(true);
        cancelOnTouchOutside = false;
        setIndeterminateVisible(false);
        setTitle(R.string.lbl_update);
        BackgroundTask backgroundTask = new BackgroundTask(9, this);
        this.downloadTask = backgroundTask;
        // Building the dialog already starts the download. The task gets the download URL and the
        // app name as UpdateProcessDismissListener passes them, plus the cache directory path.
        backgroundTask.execute(str2, str3, activity.getCacheDir().getAbsolutePath());
        // The dismiss handler, created with code 23, gets this dialog and the package name.
        setOnDismissListener(new DismissHandler(this, packageName, 23));
    }

    public static void handleInstallPermission(SoftwareUpdateDialog softwareUpdateDialog, String str) {
        BaseActivity baseActivity = softwareUpdateDialog.activity;
        int result = softwareUpdateDialog.result;
        // Only results 3 and 4 do anything; any other result returns at once.
        if (result != 3) {
            if (result == 4) {
                softwareUpdateDialog.downloadTask.cancel(false);
                UpdateInstallTask updateInstallTask = softwareUpdateDialog.updateCallback;
                if (updateInstallTask != null) {
                    // When the user stops the download, the update task decides whether to offer
                    // the update again or report a decline.
                    updateInstallTask.continueUpdate();
                }
                softwareUpdateDialog.dismiss();
            }
            return;
        }
        int i = Build.VERSION.SDK_INT;
        // Below API 26 there is no per-app install permission to check, so installation starts
        // directly.
        if (i < 26) {
            softwareUpdateDialog.startInstall();
        } else if (i >= 26) {
            if (!softwareUpdateDialog.getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                intent.setData(Uri.parse("package:" + str));
                // The settings request uses the number 900, and the result listener registered
                // with code 0 starts installation when that number comes back.
                baseActivity.startActivityForResult(intent, 900);
                baseActivity.registerResultListener(new DialogResultListener(softwareUpdateDialog, 0));
                return;
            }
            softwareUpdateDialog.startInstall();
        }
    }

    public final void startInstall() {
        AppLogger.debugSpeedy("SoftwareUpdateDialog: start installation of " + this.apkFile.getAbsolutePath());
        Intent intent = this.installIntent;
        // With a supplied install intent, the listener hears of acceptance before the intent
        // starts, and the package path travels as the installPath extra.
        if (intent != null) {
            UpdateInstallTask updateInstallTask = this.updateCallback;
            if (updateInstallTask != null) {
                SoftwareUpdateListener softwareUpdateListener = updateInstallTask.manager.listener;
                if (softwareUpdateListener != null) {
                    softwareUpdateListener.onUpdateAccepted();
                }
            }
            intent.putExtra("installPath", this.apkFile.getAbsolutePath());
            getContext().startActivity(intent);
            return;
        }
        try {
            Intent intent2 = new Intent("android.intent.action.VIEW");
            intent2.addFlags(1);
            String packageName = DbUtility.requireContext().getPackageName();
            // The content URI is this app's package name plus a fixed provider suffix, followed by
            // the file's absolute path; the MIME type is the Android package archive type.
            intent2.setDataAndType(Uri.parse("content://" + (packageName + ".devicedriver_lib.softwareupdatefileprovider") + this.apkFile.getAbsolutePath()), "application/vnd.android.package-archive");
            intent2.setFlags(67108864);
            BaseActivity activity = (BaseActivity) BaseActivity.findActivity(getContext());
            // Request number 999 goes with a result listener of code 1, which reports acceptance
            // when the installer returns.
            activity.startActivityForResult(intent2, 999);
            activity.registerResultListener(new DialogResultListener(this, 1));
        } catch (Throwable th) {
            // Any failure shows a short toast with the exception class and message, then resumes
            // the update task, which may offer the update again.
            th.printStackTrace();
            AppUtils.showToastShort(getContext(), getContext().getString(R.string.txt_internalError) + " ".concat(th.getClass().toString()) + " " + th.getMessage());
            UpdateInstallTask updateInstallTask2 = this.updateCallback;
            if (updateInstallTask2 != null) {
                updateInstallTask2.continueUpdate();
            }
        }
    }
}
