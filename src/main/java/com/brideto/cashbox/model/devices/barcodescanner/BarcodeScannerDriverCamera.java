/*
 * Camera-based barcode scanner driver. isAvailable reports whether the camera option may be
 * offered, and triggerScan either asks for the camera permission or opens a ScannerDialog that
 * reports results to the given CodeListener.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import app.compat.DisplayProvider;

import app.files2.FileSettings;

import app.dispatch3.SettingsDispatcher;

import app.helper.DbUtility;

import app.model.tse.BaseActivity;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.timerecord.ScannerDialog;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import scanner.CodeListener;
import scanner.ScanTrigger;

public class BarcodeScannerDriverCamera extends DeviceDriver implements ScanTrigger {

    public static final FileSettings AVAILABILITY_HANDLER    = new SettingsDispatcher(22);
    
    public static boolean isAvailable() {
        return isCameraAvailable();
    }

    /**
     * True only when the licensed count is exactly 2, the license version is at least VERSION_3_6
     * and the device reports any camera; the checks run in that order and stop at the first false.
     */
    private static boolean isCameraAvailable() {
        return LicenseManager.getLicensedCount() == 2 &&
               LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6) &&
               DbUtility.requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public BarcodeScannerDriverCamera(String driverName) {
        super(driverName);
    }
    
    @Override
    public void triggerScan(Context context, CodeListener listener) {
        
        // Without the permission, a request is sent with code 999 and no dialog opens, so the
        // caller must trigger again after the grant; if no activity is found for the context,
        // nothing happens.
        if (DisplayProvider.checkPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            Activity activity = BaseActivity.findActivity(context);
            if(activity != null) {
                DisplayProvider.requestPermissions(
                        activity,
                        new String[] { Manifest.permission.CAMERA },
                        999
                );
            }
        }
        else {
            ScannerDialog scannerDialog = new ScannerDialog(context, listener);
            scannerDialog.show();
        }
    }

}
