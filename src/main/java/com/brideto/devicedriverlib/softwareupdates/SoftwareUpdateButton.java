/*
 * A button that checks for and installs app updates through a SoftwareUpdateManager. Callers first
 * store the update parameters with configure or setUpdateParameters. Then checkForUpdates hands
 * this button's updateListener to the manager and starts a version check. startUpdate opens the
 * manager's update dialog with the same parameters. Until configure runs, every parameter is an
 * empty string or null, and those are the values a check would send.
 */
package com.brideto.devicedriverlib.softwareupdates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import app.dispatch2.MultiListener;
import app.model.tse.BaseActivity;
import app.model.tse.TwoLabelButton;
import app.model.tse.UIUtility;
import app.model.tse.ViewLongClickListener;
import app.softwareupdate.DialogClickListener;
import app.softwareupdate.SoftwareUpdateDefaults;
import app.softwareupdate.SoftwareUpdateManager;

public class SoftwareUpdateButton extends TwoLabelButton {
    /**
     * Initial state passed to the DialogClickListener that the constructor installs.
     */
    public static final int DEFAULT_STATE = 0;
    public static final int TRANSITION_FROM_ENABLED = 1;

    /**
     * Empty-string defaults mean a check run before configure sends "" rather than null for each
     * of these values.
     */
    public String label = "";
    public String productName = "";
    public String packageName = "";
    public String versionCode = "";
    public String buildType = "";
    public String releaseLabel = "";
    public String downloadUrl = "";
    public FilePermissionHelper permissionHelper = null;
    public Intent resultIntent = null;

    public SoftwareUpdateManager updateChecker = null;
    // the same checker, under the name the click handler reads
    public SoftwareUpdateManager updateState = null;
    /**
     * Created once per button, so every check hands the manager the same listener instance.
     */
    public final MultiListener updateListener = new MultiListener(10, this);

    
    public SoftwareUpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setOnClickListener(new DialogClickListener(DEFAULT_STATE, this));
        setOnLongClickListener(new ViewLongClickListener(this, 3));


        // Taken from a static default, so buttons built while that default is unchanged share one
        // manager object and therefore one listener field.
        updateChecker = SoftwareUpdateDefaults.DEFAULT_CONFIG;
        updateState = updateChecker;
        setBackground(UIUtility.getDrawableSafe(getContext(), R.drawable.background_button));
        // The button starts disabled and not clickable, and checkForUpdates resets it to this same
        // state before each check.
        setClickable(false);
        setEnabled(false);
        setIcon(UIUtility.getDrawableSafe(getContext(), R.drawable.importdata));
        // Field initialisers have already run, so label is still "" here; configure can only set
        // it after construction.
        setLabel(label);
        setLabel2("");
    }

    public final void checkForUpdates() {
        // Disables the button again first, so one that was enabled earlier cannot be clicked while
        // a new check runs.
        setClickable(false);
        setEnabled(false);
        setBackground(UIUtility.getDrawableSafe(getContext(), R.drawable.background_button));
        setLabel(label);
        setLabel2(getContext().getString(R.string.lbl_checking));
        // The listener must be attached before the check starts so the results reach this button;
        // on a shared manager this replaces any other button's listener.
        updateChecker.listener = updateListener;
        updateChecker.checkForNewVersions(getContext(), productName, packageName, versionCode, buildType, releaseLabel, downloadUrl, false);
    }

    public final void startUpdate(boolean showProgressInStatusBar) {
        // If the context does not resolve to a BaseActivity, the call does nothing and gives no
        // error.
        Activity activity = BaseActivity.findActivity(getContext());
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            updateChecker.showUpdateDialog(baseActivity, permissionHelper, productName, packageName, versionCode, buildType, releaseLabel, downloadUrl, showProgressInStatusBar, resultIntent);
        }
    }

    public final void setUpdateParameters(String label, String productName, String packageName, String versionCode, String releaseLabel, String downloadUrl, FilePermissionHelper permissionHelper, Intent resultIntent) {
        this.label = label;
        this.productName = productName;
        this.packageName = packageName;
        this.versionCode = versionCode;
        // Always set to "release"; the callers have no way to choose the build type.
        this.buildType = "release";
        // Only releaseLabel is normalised, so null becomes "". The other arguments, null included,
        // are stored as given.
        this.releaseLabel = (releaseLabel == null ? "" : releaseLabel);
        this.downloadUrl = downloadUrl;
        this.permissionHelper = permissionHelper;
        this.resultIntent = resultIntent;
    }

    /**
     * Same effect as setUpdateParameters; it starts no check.
     */
    public final void configure(String label, String productName, String packageName, String versionCode, String releaseLabel, String downloadUrl, FilePermissionHelper permissionHelper, Intent resultIntent) {
        setUpdateParameters(label, productName, packageName, versionCode, releaseLabel, downloadUrl, permissionHelper, resultIntent);
    }

    /**
     * Starts a fresh check, with the same disabling and "checking" label as checkForUpdates.
     */
    public final void refreshState() {
        checkForUpdates();
    }
}
