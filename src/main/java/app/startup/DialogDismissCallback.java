/*
 * Continues start-up after a dialog result arrives. Only when the result is not cancelled and the
 * start activity still exists does it finalize initialization with the stored DialogResult.
 */
package app.startup;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import app.async.ResultCallback;
import startup.DialogResult;

import app.startup2.AppStartup;

import java.lang.ref.WeakReference;

public final class DialogDismissCallback implements ResultCallback {

    /**
     * Held weakly so a pending callback does not keep the activity alive. If the activity has been
     * collected, the result is ignored.
     */
    public final WeakReference activityRef;

    public final DialogResult dialogResult;

    public DialogDismissCallback(ApplicationStartActivity applicationStartActivity, DialogResult dialogResult) {
        this.activityRef = new WeakReference(applicationStartActivity);
        this.dialogResult = dialogResult;
    }

    @Override
    public final void onResult(Object result, boolean cancelled) {
        ApplicationStartActivity applicationStartActivity = (ApplicationStartActivity) this.activityRef.get();
        if (applicationStartActivity != null && !cancelled) {
            AppStartup.finalizeInit(applicationStartActivity, this.dialogResult);
        }
    }
}
