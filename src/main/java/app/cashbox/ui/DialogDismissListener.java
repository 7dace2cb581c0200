/*
 * Ends one startup permission dialog when it is dismissed: action 0 handles the location
 * permission dialog, and any other value handles the storage one. In both cases the activity's
 * reference to that dialog is cleared. The shared DialogResult is then marked done and its proceed
 * method is called, however the dialog was closed.
 */
package app.cashbox.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import startup.DialogResult;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final DialogResult state;
    public final ApplicationStartActivity activity;

    public DialogDismissListener(DialogResult state, ApplicationStartActivity activity, int action) {
        this.action = action;
        this.state = state;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                DialogResult state = this.state;
                // getClass serves only as a null check. A null state throws here, before the
                // activity's field is cleared.
                state.getClass();
                this.activity.locationPermissionDialog = null;
                state.done = true;
                state.proceed();
                break;
            default:
                DialogResult state2 = this.state;
                state2.getClass();
                this.activity.storagePermissionDialog = null;
                state2.done = true;
                state2.proceed();
                break;
        }
    }
}
