/*
 * Dialog dismiss listener that, when reload is set, refreshes the activity's progress dialog and
 * then forwards the dismiss to an optional next listener, so several dismiss actions can run in
 * sequence from one dialog.
 */
package app.daldafen;

import android.content.DialogInterface;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

public final class ChainedDismissListener implements DialogInterface.OnDismissListener {
    public final DaldaFenCreateActivity activity;
    public final boolean reload;
    public final DialogInterface.OnDismissListener nextListener;

    public ChainedDismissListener(DaldaFenCreateActivity daldaFenCreateActivity, boolean reload, DialogInterface.OnDismissListener onDismissListener) {
        this.activity = daldaFenCreateActivity;
        this.reload = reload;
        this.nextListener = onDismissListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.reload) {
            this.activity.progressDialog.refresh();
        }
        // A null next listener ends the chain.
        if (this.nextListener != null) {
            this.nextListener.onDismiss(dialogInterface);
        }
    }
}
