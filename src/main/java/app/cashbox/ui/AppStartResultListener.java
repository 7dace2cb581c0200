/*
 * Receives a Boolean outcome and continues application start on an ApplicationStartActivity, with
 * the action given at construction choosing the branch. Action 0 finalizes initialization, but
 * only on success. Any other action restarts a cancellable startup, but only on failure, and
 * stores the returned handle in the activity's cancellationSignal.
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import app.misc.TaggedAdapter;
import app.startup2.AppStartup;

import startup.DialogResult;

import java.util.function.Consumer;

public final class AppStartResultListener implements Consumer {
    public final int action;
    public final ApplicationStartActivity activity;

    public AppStartResultListener(ApplicationStartActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void accept(Object arg) {
        int action = this.action;
        ApplicationStartActivity activity = this.activity;
        // The argument must be a Boolean. Any other type throws ClassCastException, and null
        // throws NullPointerException when it is unboxed below.
        Boolean isSuccess = (Boolean) arg;
        switch (action) {
            case 0:
                int flags = ApplicationStartActivity.DEFAULT_FLAGS;
                if (isSuccess) {
                    AppStartup.finalizeInit(activity, new DialogResult(activity));
                    break;
                }
                break;
            default:
                int flags2 = ApplicationStartActivity.DEFAULT_FLAGS;
                if (!isSuccess) {
                    activity.cancellationSignal = AppStartup.startCancellable(activity, new TaggedAdapter(activity), new DialogResult(activity));
                    break;
                }
                break;
        }
    }
}
