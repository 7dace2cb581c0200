package app.camera;

import android.Manifest;
import android.content.pm.PackageManager;

import com.brideto.cashbox.view.general.camera.CameraPermissionHelper;
import com.pepperm.cashbox.demo.R;

import app.model.tse.AlertDialog;
import app.notification.DismissListener;

import app.selection.DiscountSelectionListener;
import app.activityresult.PermissionResult;

import app.compat.DisplayProvider;

/**
 * A {@link DiscountSelectionListener} which checks the camera permission for the {@link CameraPermissionHelper} and passes the outcome to its
 * callback.
 */
public final class CameraPermissionCallback implements DiscountSelectionListener {

    /**
     * A marker to simplify linking lambda callbacks.
     */
    public final int mode;

    /**
     * The {@link CameraPermissionHelper} which is linked to this object.
     */
    public final CameraPermissionHelper helper;

    /**
     * Create the instance with the given arguments.
     *
     * @param helper The associated helper.
     * @param mode   The mode, which is implied by the callers reference.
     */
    public CameraPermissionCallback(final CameraPermissionHelper helper, final int mode) {
        this.mode = mode;
        this.helper = helper;
    }

    /**
     * Mode 0 receives a PermissionResult and only reports whether CAMERA is granted now; any other
     * mode receives a Boolean and on denial may offer the Android settings.
     */
    @Override
    public void onResult(final Object value) {
        if (this.mode == 0) {
            final var result = (PermissionResult) value;
            var helper = this.helper;

            // Without an activity no callback is made, so the caller gets no answer at all.
            if (helper.activity != null) {
                helper.permissionResultCallback.accept(
                        helper.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            }
            return;
        }

        final var result = (Boolean) value;
        var helper = this.helper;
        final var callback = helper.permissionResultCallback;

        if (helper.activity != null) {
            if (helper.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                callback.accept(true);
            }
            else if (!DisplayProvider.shouldShowRationale(helper.activity, Manifest.permission.CAMERA)) {
                final var packageName = helper.packageName;
                final var viewModelHolder = helper.activity;
                final var resultLauncher = helper.externalAppSettingsLauncher;

                // explain why the permission is needed and offer to open the Android settings
                final var dialog = new AlertDialog(viewModelHolder);
                dialog.setMessageResource(R.string.txt_cameraPermissionRationale);
                dialog.setCloseButtonVisible(false);
                dialog.setPositiveButtonResource(R.string.lbl_androidsettings);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);

                // The listener holds the callback, so the result is reported when the dialog
                // closes, not here.
                dialog.setOnDismissListener(new DismissListener(1, dialog, packageName, resultLauncher, callback));

                dialog.show();
            }
            else {
                // A rationale may still be shown, so false is reported without the settings
                // dialog.
                callback.accept(false);
            }
        }
    }
}
