/*
 * Takes a photo through an external camera app and delivers the result to a PathConsumer.
 * Registered as a lifecycle observer, onCreate takes the owner as context, creates the camera and
 * storage permission helpers and registers the capture launcher. captureImage then checks, in
 * order, the camera permission, the storage permission and the MediaStore entry, and launches
 * ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT pointing at that entry. A missing permission starts a
 * request or a rationale dialog instead of a capture. onDestroy clears the context and launcher,
 * so later captureImage calls do nothing.
 */
package com.brideto.cashbox.view.general.camera;

import app.pelsavio.DismissHandler;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.fragment.app.p0_2;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.ComponentActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.files2.Utility;

import app.imagepicker.PathConsumer;

import app.ui.helpers.AppUtils;

import time.DateTime;

import app.model.tse.AlertDialog;

import app.log.AppLogger;

import app.camera.CameraCaptureCallback;

import app.pelsavio.CallbackDispatcher;

/**
 * How to use: register this helper as lifecycle observer of your Activity.
 * Then call captureImage().
 * The feedback is delivered in the resultCallback.
 * This approach does not capture the image directly, but utilizes an external camera app.
 */
public final class CameraImageCaptureHelper implements DefaultLifecycleObserver {
    /**
     * Despite its name this holds a result registry; onCreate registers the capture launcher with
     * it.
     */
    public final ActivityResultRegistry activity;
    /**
     * Set from the lifecycle owner in onCreate and cleared in onDestroy; while null, captureImage
     * returns without doing anything.
     */
    public Context context;

    public CameraPermissionHelper cameraPermissionHelper;
    public FilePermissionHelper filePermissionHelper;
    public ActivityResultLauncher imageCaptureLauncher;

    public final PathConsumer resultCallback;

    public int maxWidth = 250;
    public int maxHeight = 250;
    /**
     * MediaStore entry created for the latest capture; each captureImage call overwrites it.
     */
    public Uri imageUri = null;

    public CameraImageCaptureHelper(ActivityResultRegistry activity, PathConsumer resultCallback) {
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    /**
     * Name and title are "IMG_" plus the current time in the fileDateTimeUnderscore format, with a
     * JPEG MIME type.
     */
    public static ContentValues newImageValues() {
        ContentValues v = new ContentValues();

        String n = "IMG_" + Utility.formatDateTimeOrNull(new DateTime(), Utility.fileDateTimeUnderscore, false);

        v.put(MediaStore.MediaColumns.DISPLAY_NAME, n);
        v.put(MediaStore.MediaColumns.TITLE, n);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        return v;
    }

    public void captureImage() {
        // Calls made before onCreate or after onDestroy fall through silently, with no callback.
        if((context != null) && (imageCaptureLauncher != null)) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if(FilePermissionHelper.hasStoragePermission(context)){

                    try {
                        Uri collection;
                        // From API 29 on, the primary external volume is named explicitly; older
                        // versions use the legacy external images URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Publish image to directory that can be read by other apps
                            collection = MediaStore.Images.Media.getContentUri("external_primary");
                        } else {
                            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }

                        ContentValues values = newImageValues();

                        // The insert creates an empty entry, which the camera app fills through
                        // EXTRA_OUTPUT.
                        imageUri = context.getContentResolver().insert(collection, values);

                        // start camera with output
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        imageCaptureLauncher.launch(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        AppLogger.wtf("CameraImageCaptureHelper.captureImageInternal: No camera app installed.");
                        AppUtils.showToast(context, R.string.txt_cameraAppMissing);
                        resultCallback.accept(null);
                    }
                }
                else {
                    // Without storage permission a request is started instead, and this call
                    // captures nothing.
                    filePermissionHelper.checkPermissionAndRequest();
                }

            } else { // Camera permission not granted
                // Nothing happens if the permission helper has no activity or launcher, as is the
                // case after its onDestroy.
                CameraPermissionHelper helper = cameraPermissionHelper;
                if (helper.activity != null && helper.requestCameraPermissionLauncher != null) {
                    // The permission is checked again through the helper's own activity; if it is
                    // granted there, the permission callback is invoked directly with TRUE.
                    if (helper.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Camera permission is already granted, notify the permission callback
                        helper.permissionResultCallback.accept(Boolean.TRUE);
                    } else if (helper.activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // When a rationale is due, a dialog with OK and cancel buttons is shown,
                        // and the dismiss handler receives the helper and the dialog.
                        AlertDialog dialog = new AlertDialog(helper.activity);
                        dialog.setMessageResource(R.string.txt_cameraPermissionRationale);
                        dialog.setPositiveButtonResource(R.string.lbl_OK);
                        dialog.setNegativeButtonResource(R.string.lbl_cancel);
                        dialog.setOnDismissListener(new DismissHandler(helper, dialog, 8));
                        dialog.show();

                        // the rest is executed after the dialog was closed.
                    } else {
                        // With no rationale needed, the system permission request is launched
                        // directly.
                        helper.requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // The owner must also be a ComponentActivity, because the casts below fail otherwise.
        context = (Context)owner;

        // The helper is built from the same owner, and adding it as an observer lets the lifecycle
        // run its onCreate, which registers its permission launchers.
        cameraPermissionHelper = new CameraPermissionHelper(
                context.getPackageName(),
                ((ComponentActivity)context).getActivityResultRegistry(),
                new CameraCaptureCallback(this, 0),
                (ComponentActivity)context
                );

        ((ComponentActivity)context).getLifecycle().addObserver(cameraPermissionHelper);

        filePermissionHelper = FilePermissionHelper.create((ComponentActivity)context, new CameraCaptureCallback(this, 1));

        // The fixed key names this launcher in the registry passed to the constructor, so a result
        // can be matched to it after the activity is recreated.
        imageCaptureLauncher = activity.register(
                "com.brideto.cashbox.view.general.CameraImageCaptureHelper.imageCaptureLauncher",
                new p0_2(6),
                new CallbackDispatcher(14, this));
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clearing these makes captureImage a no-op; the permission helpers are left as they are.
        context = null;
        imageCaptureLauncher = null;
    }

}
