/*
 * Handles the closing of the update offer dialog. If the dialog's result is 3 and storage
 * permission is granted, it builds the download URL. It then opens SoftwareUpdateDialog with an
 * UpdateInstallTask that can resume the flow later. Without permission it asks the helper for it;
 * with no helper or a request already pending it reports a decline. Any other result also reports
 * a decline.
 */
package app.softwareupdate;

import android.content.DialogInterface;
import android.content.Intent;

import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.network.NetworkManager;
import app.records.RecordHeader;

import com.brideto.commonslib.model.FilePermissionHelper;

public final class UpdateProcessDismissListener implements DialogInterface.OnDismissListener {
    public final SoftwareUpdateManager manager;
    public final AlertDialog dialog;
    public final BaseActivity activity;
    public final FilePermissionHelper filePermissionHelper;
    public final String checkUrl;
    public final String baseUrl;
    public final String packageName;
    public final String buildType;
    public final String appUuid;
    public final String appName;
    public final boolean forceLatest;
    public final Intent intent;

    public UpdateProcessDismissListener(SoftwareUpdateManager manager, AlertDialog alertDialog, BaseActivity baseActivity, FilePermissionHelper filePermissionHelper, String str, String str2, String str3, String str4, String str5, String str6, boolean z, Intent intent) {
        this.manager = manager;
        this.dialog = alertDialog;
        this.activity = baseActivity;
        this.filePermissionHelper = filePermissionHelper;
        this.checkUrl = str;
        this.baseUrl = str2;
        this.packageName = str3;
        this.buildType = str4;
        this.appUuid = str5;
        this.appName = str6;
        this.forceLatest = z;
        this.intent = intent;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        SoftwareUpdateManager softwareUpdateManager = manager;
        // Result 3 is the only value that starts the update; every other value is logged as a
        // cancel and reported as declined.
        if (dialog.result == 3) {
            AppLogger.warnTagged("Speedy", "SoftwareUpdateManager.runUpdateProcess: start update...");
            BaseActivity baseActivity = activity;
            FilePermissionHelper filePermissionHelper = this.filePermissionHelper;
            if (FilePermissionHelper.hasStoragePermission(baseActivity)) {
                // The installed version is read again here instead of reusing the value from the
                // version check.
                RecordHeader installedVersion = SoftwareUpdateManager.getInstalledVersion(baseActivity, packageName);
                NetworkManager instance = NetworkManager.getInstance();
                instance.enableTLS(checkUrl, baseUrl, false);
                // The same query as the version check but with mode=download, plus
                // forceLatest=true when forceLatest is set.
                String str = checkUrl + "/checkForUpdates.php?" + "applicationId=" + NetworkManager.urlEncode(packageName) + "&mode=download" + "&buildType=" + buildType + "&installedVersionCode=" + installedVersion.value + "&appUuid=" + appUuid + (forceLatest ? "&forceLatest=true" : "");
                BaseActivity activity = (BaseActivity) BaseActivity.findActivity(baseActivity);
                String str2 = appName;
                SoftwareUpdateDialog softwareUpdateDialog = new SoftwareUpdateDialog(activity, packageName, str, str2, intent);
                // The callback is set just after construction, while the download is already
                // running. SoftwareUpdateDialog reads it on a stop, on a failed installation and
                // when reporting acceptance.
                softwareUpdateDialog.updateCallback = new UpdateInstallTask(softwareUpdateManager, baseActivity, filePermissionHelper, checkUrl, baseUrl, packageName, buildType, appUuid, str2, forceLatest, intent);
                softwareUpdateDialog.show();
            } else if (filePermissionHelper == null || filePermissionHelper.requestPending) {
                SoftwareUpdateListener softwareUpdateListener = softwareUpdateManager.listener;
                if (softwareUpdateListener != null) {
                    softwareUpdateListener.onUpdateDeclined();
                }
            } else {
                filePermissionHelper.checkPermissionAndRequest();
            }
        } else {
            AppLogger.warnTagged("Speedy", "SoftwareUpdateManager.runUpdateProcess: user has cancelled update");
            SoftwareUpdateListener softwareUpdateListener2 = softwareUpdateManager.listener;
            if (softwareUpdateListener2 != null) {
                softwareUpdateListener2.onUpdateDeclined();
            }
        }
    }
}
