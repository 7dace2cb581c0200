/*
 * Runs the follow-up of a services confirmation dialog once it closes, acting only when the
 * dialog's result is 3; any other result does nothing. Mode 0 resets archive state, mode 1 starts
 * a full resync, and other modes clear the account info and unregister the device, with a
 * LoginResultHandler in mode 1 as the callback.
 */
package app.services.account;

import android.content.DialogInterface;
import android.view.View;

import com.brideto.cashbox.model.network.ServiceSync_Service;

import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.position.ServiceSyncCallback;
import app.archive.ServiceArchiveManager;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.sync.SyncTracker;
import app.model.tse.AlertDialog;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ServicesConfigFragment fragment;
    /**
     * Dialog whose result field is read at dismissal; it must be the dialog this listener is
     * attached to for the result to mean anything.
     */
    public final AlertDialog dialog;

    public DismissHandler(ServicesConfigFragment configFragment, AlertDialog ad, int jobmode) {
        this.mode = jobmode;

        this.fragment = configFragment;
        this.dialog = ad;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode){
            case 0:
                if (this.dialog.result == 3) {
                    this.fragment.saveSettings();

                    ServiceArchiveManager sam = ServiceArchiveManager.getInstance();
                    // Resets the last archive time, both counters and the progress tracker, so the
                    // archive status starts again from zero.
                    SettingKey.LAST_ARCHIVE_TIME.setValue(0L);
                    sam.archivedCount = 0;
                    sam.errorCount = 0;
                    sam.progress.reset();

                    this.fragment.updateSyncStatus();
                }
            break;

            case 1:
                if (this.dialog.result == 3) {
                    ServicesConfigFragment servicesConfigFragment = fragment;

                    servicesConfigFragment.saveSettings();

                    ServiceSync_Service syncService = ServiceSyncManager.service;
                    // A fresh tracker replaces the running service's trigger before the resync;
                    // this step is skipped when no sync service exists.
                    if (syncService != null) syncService.syncTrigger = new SyncTracker();

                    ServiceSyncManager.resyncEverything(true);
                    // Resync is requested first and then triggered immediately instead of waiting
                    // for the next scheduled run.
                    ServiceSyncManager.triggerSyncNow();
                    servicesConfigFragment.loadSettingsIntoViews();
                }
            break;

            default:
                if (this.dialog.result == 3) {
                    this.fragment.accountInfoText.setText("");
                    this.fragment.accountInfoText.setVisibility(View.GONE);
                    // LoginResultHandler mode 1 then runs auto login again, reloads the views and
                    // toasts most failures.
                    ReceiptPositionProcedures.unregisterDevice(new ServiceSyncCallback(new LoginResultHandler(this.fragment, 1),0));
                }
            break;
        }
    }
}
