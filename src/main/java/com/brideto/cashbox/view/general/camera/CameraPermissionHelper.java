package com.brideto.cashbox.view.general.camera;

import androidx.fragment.app.p0_2;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.ComponentActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.camera.CameraCaptureCallback;
import app.camera.CameraPermissionCallback;

/**
 * Holds the launchers used to request the CAMERA permission.
 *
 * When instantiating this class, you need to provide:
 *      - your package name
 *      - your ActivityResultRegistry
 *      - the LifeCycle owner
 * Provide the callback function to trigger after the result
 */
public final class CameraPermissionHelper implements DefaultLifecycleObserver {
    public final String packageName;
    public final ActivityResultRegistry activityResultRegistry;
    public final CameraCaptureCallback permissionResultCallback;
    public ComponentActivity activity;
    public ActivityResultLauncher requestCameraPermissionLauncher;
    public ActivityResultLauncher externalAppSettingsLauncher;

    /**
     *
     * @param permissionResultCallback function to trigger after getting the CAMERA permission result,
     *                                 or immediately if permission is already granted in the system.
     */
    public CameraPermissionHelper(String packageName, ActivityResultRegistry activityResultRegistry, CameraCaptureCallback permissionResultCallback, ComponentActivity activity) {
        this.packageName = packageName;
        this.activityResultRegistry = activityResultRegistry;
        this.permissionResultCallback = permissionResultCallback;
        this.activity = activity;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // The key is fixed, so only one settings launcher per registry can be registered under it.
        externalAppSettingsLauncher = activityResultRegistry.register(
                "com.brideto.commonslib.model.CameraPermissionHelper.externalAppSettingsLauncher",
                new p0_2(6),
                new CameraPermissionCallback(this, 0)::onResult
        );

        // Appending the callback's string form keeps the keys apart for helpers whose callbacks
        // render differently.
        String key = "com.brideto.cashbox.view.general.CameraPermissionHelper.requestCameraPermissionLauncher." + this.permissionResultCallback;

        requestCameraPermissionLauncher = activityResultRegistry.register(
                key,
                new p0_2(5),
                new CameraPermissionCallback(this, 1)::onResult);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clearing these makes CameraImageCaptureHelper skip its permission request after destroy.
        activity = null;
        requestCameraPermissionLauncher = null;
    }
}
