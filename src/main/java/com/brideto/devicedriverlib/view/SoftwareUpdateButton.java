/*
 * Shows whether a software update is available for the application set through configure, and
 * starts its download. checkForUpdates disables the button, sends an asynchronous "mode=check"
 * request through a reused UpdateCheckTask, and sets the labels, background and enabled state from
 * the JSON reply. A click re-reads the installed version and asks for confirmation. It then either
 * deals with the storage permission or opens UpdateDownloadDialog with a "mode=download" URL, and
 * re-runs the check once the download finishes. configure has to be called before checkForUpdates,
 * because the URL parts start out empty.
 */
package com.brideto.devicedriverlib.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pepperm.cashbox.demo.R;
import app.core.commons.util.JsonHelper;
import app.core.devicedriver.DeviceDriverStrings;

import app.model.tse.BaseActivity;
import com.brideto.commonslib.view.ConfirmDialog;
import com.brideto.commonslib.view.MessageDialogs;
import com.brideto.commonslib.view.LabeledIconButton;
import com.brideto.devicedriverlib.network.NetworkService;
import com.brideto.devicedriverlib.network.UpdateCheckTask;

import org.json.JSONObject;

public class SoftwareUpdateButton extends LabeledIconButton {
    private Context context;
    /**
     * Created on the first check and reused afterwards, so its running state can stop overlapping
     * requests.
     */
    private UpdateCheckTask updateTask = null;

    /**
     * Set by configure and concatenated into both request URLs; of these, only applicationId is
     * URL-encoded.
     */
    private String baseUrl           = "";
    private String serverToken       = "";
    private String applicationId     = "";
    private String buildType         = "";
    private String appUuid           = "";

    /**
     * -1 means "unknown". It is refreshed by readInstalledVersion before each check and before
     * each download dialog, and it goes into the query string as is.
     */
    private long installedVersionCode = -1;

    public SoftwareUpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setupButton();
    }

    /**
     * The button starts disabled with an empty second label. Only a successful check that reports
     * a needed update enables it.
     */
    private void setupButton() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateDialog();
            }
        });
        setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
        setClickable(false);
        setEnabled(false);

        setIcon(getResources().getDrawable(R.drawable.icon_software_update));
        setLabel(context.getString(DeviceDriverStrings.lbl_softwareUpdate));
        setLabel2("");
    }
    
    

    /**
     * The value is reset to -1 first, so any failure, such as the package not being installed,
     * leaves it at -1. Below API 28 the int versionCode is used, and from API 28 on the long
     * version code is used.
     */
    private void readInstalledVersion() {
        installedVersionCode = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(applicationId, 0);     
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                installedVersionCode = pi.versionCode;
            }
            else {
                installedVersionCode = pi.getLongVersionCode();
            }
            String installedVersionName = pi.versionName;
        }
        catch (Exception e) {
            Log.d("Speedy", "SoftwareUpdateButton.checkSoftwareUpdateStatus: determine version of app '" + applicationId + "' failed with " + e.getClass().toString() + " " + e.getMessage());
            installedVersionCode = -1;
        }
    }

    /**
     * Re-reading the version just before building the URL makes the download request carry the
     * currently installed code.
     */
    private void showUpdateDialog() {
        readInstalledVersion();

        String checkUrl = baseUrl + "/checkForUpdates.php?applicationId=" + NetworkService.urlEncode(applicationId) + "&mode=download&buildType=" + buildType + "&installedVersionCode=" + installedVersionCode + "&appUuid=" + appUuid;
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setPositiveButtonLabel(DeviceDriverStrings.lbl_installUpdate);
        dialog.setNegativeButtonLabel(DeviceDriverStrings.lbl_cancel);
        dialog.setTitle(DeviceDriverStrings.lbl_installUpdate);
        dialog.setIconResource(R.drawable.icon_download);
        dialog.setMessageText(DeviceDriverStrings.txt_downloadUpdateQuestion);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Only a selected-button value of 3 continues; any other dismissal does nothing.
                if(dialog.getSelectedButton()==3){
                    // From API 23 on, a missing storage permission leads either to an explanatory
                    // message or to a permission request. In neither case does the download start,
                    // so the user has to press the button again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Activity activity = BaseActivity.findActivity(context);
                        if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            MessageDialogs.showMessage(context, DeviceDriverStrings.txt_storagePermissionRequired);
                        } else {
                            activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99991000);
                        }
                    }
                    else {
                        UpdateDownloadDialog updateDialog = new UpdateDownloadDialog(((BaseActivity)BaseActivity.findActivity(context)), applicationId, checkUrl);
                        updateDialog.setDownloadCompleteListener(new UpdateDownloadDialog.DownloadCompleteListener() {
                            @Override
                            public void onDownloadComplete() {
                                // Re-checking after the download refreshes the button state
                                // against the newly read installed version.
                                checkForUpdates();}
                        });
                        updateDialog.show();
                    }
                }
            }
        });
        dialog.show();
    }

    

    /**
     * stellt via Rest-Service eine Anfrage nach SW-Updates. Die Anfrage wird asynchron vorgenommen.
     */
    public void checkForUpdates() {
        // Every check starts from a disabled "please wait" state. If no network is available it
        // stays disabled with a no-connection note.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
        setClickable(false);
        setEnabled(false);
        setLabel(context.getString(DeviceDriverStrings.lbl_softwareUpdate));
        setLabel2(context.getString(R.string.txt_pleaseWait));

        if (!NetworkService.getInstance().isNetworkAvailable()) {
            setLabel2(context.getString(DeviceDriverStrings.txt_noNetworkConnection));
        }
        else {
            readInstalledVersion();

            if (updateTask == null) {
                updateTask = new UpdateCheckTask();
            }
            // If a request is still running, the method returns with the "please wait" label
            // showing, and no second request or new listener is set up.
            if (updateTask.isRunning()) {
                return;
            }
            updateTask.setResponseListener(new UpdateCheckTask.ResponseListener() {
                @Override
                public void onResponse(int httpResponseCode, final String message, String output) {
                    // Responses that arrive while the hosting activity is finishing are ignored,
                    // so views are not updated for a closing screen.
                    if (BaseActivity.findActivity(context).isFinishing()) {
                        return;
                    }
                    if (httpResponseCode != 200) {
                        // Shows the server message with its status, for example "Not Found (404)",
                        // and keeps the button disabled.
                        setLabel2(message + " (" + httpResponseCode + ")");
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
                        setClickable(false);
                        setEnabled(false);
                    }
                    else {
                        int availableVersionCode;
                        String availableVersionName;
                        String targetFileName;
                        boolean isUpdateNecessary;
                        boolean isUpdateImportant;
                        // availableVersionCode and availableVersionName are required, so a missing
                        // value or non-JSON output ends in the catch block. targetFileName
                        // defaults to "?" and both flags default to false.
                        try {
                            JSONObject json = new JSONObject(output);
                            availableVersionCode = json.getInt("availableVersionCode");
                            availableVersionName = json.getString("availableVersionName");
                            targetFileName = JsonHelper.getString(json, "targetFileName", "?");
                            isUpdateNecessary = json.optBoolean("isUpdateNecessary", false);
                            isUpdateImportant = json.optBoolean("isUpdateImportant", false);
                        }
                        catch (Exception e) {
                            Log.w("Speedy", "Check for software updates failed. Wrong response: " + output);

                            setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
                            setLabel2(context.getString(DeviceDriverStrings.txt_noUpdateInformation) + " " + context.getString(DeviceDriverStrings.txt_invalidServerResponse));
                            setClickable(false);
                            setEnabled(false);
                            return;
                        }
                        // A negative available version code is treated as the server having no
                        // update information.
                        if (availableVersionCode < 0) {
                            setLabel2(context.getString(DeviceDriverStrings.txt_noUpdateInformation));
                            setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
                            setClickable(false);
                            setEnabled(false);
                        }
                        else if (!isUpdateNecessary) {
                            setLabel2(context.getString(DeviceDriverStrings.txt_softwareUpToDate));
                            setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_disabled));
                            setClickable(false);
                            setEnabled(false);
                        }
                        else {
                            Log.i("Speedy", "Check for software update. New version " + availableVersionCode + " available (" + targetFileName + "). Current version is " + installedVersionCode);
                            setClickable(true);
                            setEnabled(true);
                            // When the installed version is unknown (-1), the button is enabled
                            // with the plain label and no version text. Otherwise the label says
                            // "install", and the important flag picks the highlighted background.
                            if (installedVersionCode < 0) {
                                setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_active));
                                setLabel(context.getString(DeviceDriverStrings.lbl_softwareUpdate));
                                setLabel2("");
                            }
                            else if (isUpdateImportant) {
                                setLabel(context.getString(DeviceDriverStrings.lbl_installUpdate));
                                setLabel2(context.getString(DeviceDriverStrings.txt_importantUpdateAvailable) + " (" + availableVersionName + ")");
                                setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_important));
                            }
                            else {
                                setLabel(context.getString(DeviceDriverStrings.lbl_installUpdate));
                                setLabel2(context.getString(DeviceDriverStrings.txt_updateAvailable) + " (" + availableVersionName + ")");
                                setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_background_active));
                            }

                        }
                    }
                }
            });

            // Same URL as in showUpdateDialog except for mode=check.
            String checkUrl = baseUrl + "/checkForUpdates.php?applicationId=" + NetworkService.urlEncode(applicationId) + "&mode=check&buildType=" + buildType + "&installedVersionCode=" + installedVersionCode + "&appUuid=" + appUuid;
            // The server is configured with the base URL and token right before the request
            // starts.
            NetworkService.getInstance().configureServer(baseUrl, serverToken);
            updateTask.startRequest(checkUrl, null, null);
        }
    }

    public void configure(String baseUrl, String serverToken, String appId, String buildType, String appUuid) {
        this.baseUrl = baseUrl;
        this.serverToken = serverToken;
        this.applicationId = appId;
        this.buildType = buildType;
        // A null appUuid becomes an empty string, so the URLs do not contain the text "null".
        if (appUuid == null) {
            appUuid = "";
        }
        this.appUuid = appUuid;
    }

}
