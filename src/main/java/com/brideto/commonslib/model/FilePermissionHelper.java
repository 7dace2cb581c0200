/*
 * Checks and requests storage access for an activity, using the all-files-access settings flow on
 * API 30 and later and the READ/WRITE external storage runtime permissions below that. create
 * builds the helper from a ComponentActivity and adds it as a lifecycle observer, so d registers
 * three result launchers with the activity's registry when the owner is created and onDestroy
 * drops the activity and launchers again. checkPermissionAndRequest does nothing while those
 * launchers are missing; otherwise it passes true straight to resultCallback when access is
 * already held, or shows a dialog or launches the permission request. The dialog listeners are
 * given resultCallback and a launcher, and the launcher callbacks are given this helper. Requests
 * therefore only take effect between creation and destruction of the owner.
 */
package com.brideto.commonslib.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.fragment.app.p0_2;
import androidx.lifecycle.e_2;
import androidx.lifecycle.t_2;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.ComponentActivity;
import app.compat.DisplayProvider;
import app.files2.PermissionDialogDismissListener;
import app.files2.StoragePermissionCallback;
import app.model.tse.AlertDialog;
import app.notification.DismissListener;
import androidx.activity.result.ActivityResultLauncher;

import com.pepperm.cashbox.demo.R;

import java.util.function.Consumer;

/**
 * Helper for file permissions
 *
 * Usage:
 * <pre>
 *   FilePermissionHelper.create(this, result -> {
 *     boolean allPermissionsGranted;
 *     ...
 *   });
 * </pre>
 */
public class FilePermissionHelper implements e_2 {
    /**
     * Cleared in onDestroy; while it is null, checkPermissionAndRequest returns without doing
     * anything.
     */
    public Activity activity;
    public final String packageName;
    public final ActivityResultRegistry activityRegistry;
    /**
     * Receives Boolean.TRUE directly when access is already granted, and is handed to both kinds
     * of dialog dismiss listener.
     */
    public final Consumer resultCallback;
    public boolean requestPending;

    /**
     * Set in d and nulled in onDestroy; null means not registered, which checkPermissionAndRequest
     * tests for this launcher and requestPermissionLauncher.
     */
    public ActivityResultLauncher storageManagerSettingsLauncher;
    public ActivityResultLauncher externalStorageSettingsLauncher;
    public ActivityResultLauncher requestPermissionLauncher;

    /**
     * Launched together as one runtime request on API levels below 30 when no rationale has to be
     * shown.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public FilePermissionHelper(String packageName, ActivityResultRegistry activityRegistry, Consumer resultCallback, Activity activity) {
        this.packageName = packageName;
        this.activityRegistry = activityRegistry;
        this.resultCallback = resultCallback;
        this.activity = activity;
    }

    /**
     * Create and initialize helper for file permissions
     */
    public static FilePermissionHelper create(ComponentActivity registryOwner, Consumer resultCallback) {
        FilePermissionHelper result = new FilePermissionHelper(registryOwner.getPackageName(), registryOwner.getActivityResultRegistry(), resultCallback, registryOwner);
        // Observing the lifecycle is what triggers registration in d and cleanup in onDestroy;
        // without it the launchers stay null and every request is ignored.
        registryOwner.getLifecycle().addObserver(result);
        return result;
    }


    // ----------------------------- checking storage permission -----------------------------

    /**
     * Check if we have storage permission
     */
    public static boolean checkStoragePermission(Context context) {
        return hasStoragePermission(context);
    }

    /**
     * On API 30 and later only the all-files-access grant counts, so holding the two runtime
     * permissions alone returns false there; below 30 both must be granted, one missing gives
     * false.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPermission = Environment.isExternalStorageManager();
        } else {
            hasPermission =
                    DisplayProvider.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            DisplayProvider.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * Registers the activity result launchers when the lifecycle owner is created.
     */
    @Override
    public final void d(t_2 owner) {
        // Each key is the class name plus a distinct suffix so the three launchers do not
        // overwrite each other in the shared registry; the callback index 0, 1 or 2 tells the
        // handlers apart.
        storageManagerSettingsLauncher = activityRegistry.register(FilePermissionHelper.class.getName() + ".storageManagerSettingsLauncher",
                new p0_2(6),
                new StoragePermissionCallback(this, 0)::onResult);
        externalStorageSettingsLauncher = activityRegistry.register(FilePermissionHelper.class.getName() + ".externalStorageSettingsLauncher",
                new p0_2(6),
                new StoragePermissionCallback(this, 1)::onResult);
        // Unlike the other two keys, this one also appends resultCallback's toString value.
        requestPermissionLauncher = activityRegistry.register(FilePermissionHelper.class.getName() + ".requestPermissionLauncher." + resultCallback,
                new p0_2(4),
                new StoragePermissionCallback(this, 2)::onResult);
    }

    /**
     * Checks permissions and requests the necessary permissions unless already granted
     */
    public void requestPermission() {
        checkPermissionAndRequest();
    }

    public void checkPermissionAndRequest() {
        // Covers calls before d has registered the launchers and after onDestroy cleared them; in
        // that case resultCallback is not invoked at all.
        if (activity == null || storageManagerSettingsLauncher == null || requestPermissionLauncher == null) {
            return;
        }

        if (hasStoragePermission(activity)) {
            resultCallback.accept(Boolean.TRUE);
        } else {
            // Here access is granted through system settings, not a runtime dialog, so the dismiss
            // listener is given the settings launcher and the package name and acts once the
            // dialog closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // we require "all files access" permission
                String message = activity.getString(R.string.txt_storagePermissionRationale) + "\n" +
                        activity.getString(R.string.txt_storagePermissionAllFileAccessAddendum);
                AlertDialog dialog = new AlertDialog(activity);
                dialog.setMessage(message);
                dialog.setPositiveButtonResource(R.string.lbl_androidsettings);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setOnDismissListener(new PermissionDialogDismissListener(dialog, packageName, storageManagerSettingsLauncher, resultCallback, activity));
                dialog.show();
            } else {
                // SDK < 30
                if (DisplayProvider.shouldShowRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        DisplayProvider.shouldShowRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain to the user why we need storage permissions
                    AlertDialog dialog = new AlertDialog(activity);
                    dialog.setMessageResource(R.string.txt_storagePermissionRationale);
                    dialog.setCloseButtonVisible(false);
                    dialog.setPositiveButtonResource(R.string.lbl_OK);
                    dialog.setNegativeButtonResource(R.string.lbl_cancel);
                    // After the rationale, the dismiss listener is handed the runtime permission
                    // launcher registered in d rather than the settings launcher.
                    dialog.setOnDismissListener(new DismissListener(dialog, this.requestPermissionLauncher, this.resultCallback, this.activity));
                    dialog.show();
                } else {
                    // start up permission request
                    requestPermissionLauncher.launch(STORAGE_PERMISSIONS);
                }
            }
        }
    }

    /**
     * Called when the lifecycle owner is destroyed.
     */
    @Override
    public void onDestroy(t_2 owner) {
        // Dropping the activity reference keeps the helper from holding a destroyed activity;
        // afterwards checkPermissionAndRequest returns immediately.
        activity = null;
        storageManagerSettingsLauncher = null;
        externalStorageSettingsLauncher = null;
        requestPermissionLauncher = null;
    }

}
