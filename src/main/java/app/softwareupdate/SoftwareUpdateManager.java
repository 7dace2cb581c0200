/*
 * Holds the settings of one update offer and runs the first two steps of the update flow.
 * checkForNewVersions asks the update server whether a newer build exists, sending the installed
 * version code, and its response goes to a DispatchCallback with code 5. showUpdateDialog builds
 * the offer text from the deadline, the important flag and the extra note. It passes the user's
 * answer to UpdateProcessDismissListener, which downloads through SoftwareUpdateDialog. Both steps
 * do nothing while enabled is false.
 */
package app.softwareupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.Html;

import app.helper.DbUtility;
import app.files2.Utility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.records.RecordHeader;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import ui.peripherals.DispatchCallback;

public final class SoftwareUpdateManager {
    public boolean enabled;
    public String appName;
    public int priority;
    public boolean hasDeadline;
    public boolean hasExtra;
    public boolean important;
    /**
     * Once this lies in the past, the offer dialog loses its cancel button, and UpdateInstallTask
     * offers the update again instead of reporting a decline.
     */
    public time.DateTime deadline;
    public String extraNote;
    public SoftwareUpdateListener listener;

    /**
     * Reads the version code of the named installed package, using the long form from API 28 on.
     * Any failure, such as an unknown package, is logged and gives -1.
     */
    public static RecordHeader getInstalledVersion(Context context, String str) {
        try {
            long j;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(str, 0);
            if (Build.VERSION.SDK_INT < 28) {
                j = (long) packageInfo.versionCode;
            } else {
                j = packageInfo.getLongVersionCode();
            }
            String versionName = packageInfo.versionName;
            return new RecordHeader(j);
        } catch (Exception exception) {
            AppLogger.warnException("SoftwareUpdateManager.getSoftwareUpdateStatus: determining version of app '" + str + "' failed.", exception);
            return new RecordHeader(-1L);
        }
    }

    public final void checkForNewVersions(Context context, String str, String str2, String str3, String str4, String str5, String str6, boolean z) {
        if (!this.enabled) {
            return;
        }
        if (!NetworkManager.getInstance().isConnected()) {
            AppLogger.warnTagged("Speedy", "SoftwareUpdateManager.checkForNewVersions: no network, do nothing");
            return;
        }
        RecordHeader installedVersion = SoftwareUpdateManager.getInstalledVersion(context, str3);
        NetworkHttpRequest networkHttpRequest = new NetworkHttpRequest();
        // The query carries mode=check, the build type, the installed version code and the app id.
        // Only the application id goes through urlEncode; the other values are inserted as given.
        String str7 = str + "/checkForUpdates.php?" + "applicationId=" + NetworkManager.urlEncode(str3) + "&mode=check" + "&buildType=" + str4 + "&installedVersionCode=" + installedVersion.value + "&appUuid=" + str5;
        NetworkManager instance = NetworkManager.getInstance();
        // TLS is enabled for the base URL with the second string before the request is sent.
        instance.enableTLS(str, str2, false);
        networkHttpRequest.listener = new DispatchCallback(5, this);
        // z chooses request over sendAsync; both get the same URL and str6.
        if (z) {
            networkHttpRequest.request(str7, null, str6);
        } else {
            networkHttpRequest.sendAsync(str7, null, str6);
        }
    }

    public final void showUpdateDialog(BaseActivity baseActivity, FilePermissionHelper filePermissionHelper, String str, String str2, String str3, String str4, String str5, String str6, boolean z, Intent intent) {
        if (!this.enabled) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog(baseActivity);
        alertDialog.setPositiveButtonResource(R.string.lbl_update);
        Context context = DbUtility.requireContext();
        String string = context.getString(R.string.txt_updateExecute).replace("$1", this.appName);
        // A deadline in the past removes the negative button, so the offer cannot be cancelled. A
        // future deadline adds its date to the text. Without a deadline the text calls the update
        // important or recommended.
        time.DateTime deadlineValue = this.deadline;
        // deadline lies before now
        if (deadlineValue != null && deadlineValue.isBefore(new time.DateTime())) {
            string = string + "<br>" + context.getString(R.string.txt_updateExecuteDeadlineReached);
            alertDialog.setNegativeButton(null);
        } else if (this.deadline != null) {
            string = string + "<br>" + context.getString(R.string.txt_updateExecuteDeadline).replace("$1", Utility.formatDateTimeOrNull(this.deadline, Utility.dotDate, true));
            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        } else if (this.important) {
            string = string + "<br>" + context.getString(R.string.txt_updateExecuteImportant);
            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        } else {
            string = string + "<br>" + context.getString(R.string.txt_updateExecuteRecommended);
            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        }
        // With z set, the whole text is replaced by the install label, which drops the deadline
        // line. Otherwise a non-empty extra note is appended after a blank line.
        if (z) {
            string = context.getString(R.string.lbl_updateInstall);
        } else if (!(this.extraNote == null || this.extraNote.isEmpty())) {
            string = string + "<br><br>" + this.extraNote;
        }
        // The text is parsed as HTML, so the <br> tags become line breaks and any markup in the
        // strings or the extra note is interpreted.
        alertDialog.setMessage(Html.fromHtml(string));
        alertDialog.setTitleText(context.getString(R.string.lbl_update));
        int i;
        // The title icon is a warning for important updates and an info icon otherwise, whatever
        // the deadline.
        if (this.important) {
            i = R.drawable.warning;
        } else {
            i = R.drawable.info;
        }
        alertDialog.setTitleIcon(i);
        // Every request argument goes into the dismiss listener, so the download is built with the
        // same values once the user confirms.
        alertDialog.setOnDismissListener(new UpdateProcessDismissListener(this, alertDialog, baseActivity, filePermissionHelper, str, str2, str3, str4, str5, str6, z, intent));
        alertDialog.show();
    }
}
