/*
 * Dismiss listener whose step number decides what DaldaFenCreateActivity does once a dialog
 * closes: cancel the closing run and finish, or disable service sync and lock receipts before
 * continuing, or show the closing success.
 */
package app.daldafen;

import android.content.DialogInterface;

import app.receipt.DaldaFen;
import app.sync.ServiceSyncManager;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

public final class DaldaFenDismissListener implements DialogInterface.OnDismissListener {
    public final int step;
    public final DaldaFenCreateActivity activity;

    public DaldaFenDismissListener(DaldaFenCreateActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        DaldaFenCreateActivity activity = this.activity;
        // Step 0 cancels and clears any running DaldaFen, resets the shared flags and finishes
        // with result code 0. Step 1 continues with DaldaFenStepRunnable step 1, the
        // closing-canceled message. Step 2 shows success. Any other step continues with runnable
        // step 0, which starts the automatic backup.
        switch (this.step) {
            case 0: {
                DaldaFen daldaFen = activity.daldaFen;
                if (daldaFen != null) {
                    daldaFen.cancel();
                    activity.daldaFen = null;
                }
                DaldaFenCreateActivity.sharedFlags = null;
                activity.hideProgressDialog();
                activity.setResult(0);
                activity.finish();
                return;
            }
            case 1:
                ServiceSyncManager.enable(false);
                activity.lockReceipts(false, new DaldaFenStepRunnable(activity, 1));
                return;
            case 2:
                activity.showClosingSuccess();
                return;
            default:
                ServiceSyncManager.enable(false);
                activity.lockReceipts(false, new DaldaFenStepRunnable(activity, 0));
                return;
        }
    }
}
