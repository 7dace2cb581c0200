/*
 * Keeps every argument of an update offer so the flow can resume when the download dialog ends
 * without an installation. continueUpdate shows the offer again when the manager's deadline has
 * passed. Otherwise it reports a decline to the listener, if one is set.
 */
package app.softwareupdate;

import android.content.Intent;

import app.model.tse.BaseActivity;

import com.brideto.commonslib.model.FilePermissionHelper;

public final class UpdateInstallTask {
    public final SoftwareUpdateManager manager;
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

    public UpdateInstallTask(SoftwareUpdateManager manager, BaseActivity baseActivity, FilePermissionHelper filePermissionHelper, String str, String str2, String str3, String str4, String str5, String str6, boolean z, Intent intent) {
        this.manager = manager;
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

    public final void continueUpdate() {
        SoftwareUpdateManager softwareUpdateManager = this.manager;
        // A null deadline never counts as reached, so without a deadline the decline is always
        // reported.
        time.DateTime dateTimeValue = softwareUpdateManager.deadline;
        // the update is offered again once the deadline lies before now
        if (dateTimeValue == null ? false : dateTimeValue.isBefore(new time.DateTime())) {
            boolean forceLatest = this.forceLatest;
            Intent intent = this.intent;
            // The stored values are passed back unchanged, so the repeated offer builds the same
            // request.
            softwareUpdateManager.showUpdateDialog(this.activity, this.filePermissionHelper, this.checkUrl, this.baseUrl, this.packageName, this.buildType, this.appUuid, this.appName, forceLatest, intent);
            return;
        }
        SoftwareUpdateListener softwareUpdateListener = softwareUpdateManager.listener;
        if (softwareUpdateListener != null) {
            softwareUpdateListener.onUpdateDeclined();
        }
    }
}
