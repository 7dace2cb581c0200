/*
 * Receives activity results for a software update dialog; the request code fixed at construction
 * tells which step a result belongs to. Code 0 follows the install-permission settings screen and
 * starts the installation only when the first argument equals 900. That is the number the dialog
 * passed to startActivityForResult. Any other code follows the package installer and reports
 * acceptance to the update listener when one is set.
 */
package app.softwareupdate;

import android.content.Intent;

import app.model.tse.ActivityResultListener;

public final class DialogResultListener implements ActivityResultListener {
    public final int requestCode;
    public final SoftwareUpdateDialog dialog;

    public DialogResultListener(SoftwareUpdateDialog softwareUpdateDialog, int requestCode) {
        this.requestCode = requestCode;
        this.dialog = softwareUpdateDialog;
    }

    @Override
    public final void onActivityResult(int resultCode, int i2, Intent intent) {
        switch (requestCode) {
            case 0:
                SoftwareUpdateDialog softwareUpdateDialog = this.dialog;
                if (resultCode == 900) {
                    softwareUpdateDialog.startInstall();
                }
                return;
            default:
                // The null checks cover a dialog with no update callback and a manager with no
                // listener; in either case the method just returns.
                UpdateInstallTask updateInstallTask = dialog.updateCallback;
                if (updateInstallTask != null) {
                    SoftwareUpdateListener softwareUpdateListener = updateInstallTask.manager.listener;
                    if (softwareUpdateListener != null) {
                        softwareUpdateListener.onUpdateAccepted();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
