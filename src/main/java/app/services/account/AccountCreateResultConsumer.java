/*
 * Reports the outcome of an account creation request to the create-or-login screen, taking the
 * Message2 it receives as the result. Mode 0 first closes the progress dialog held in the
 * activity's loginService field and clears that field. Warnings and errors show a 2500 ms toast
 * and leave the screen open for correction. A successful result shows a 900 ms toast and finishes
 * the activity. Nothing is shown once the activity is already finishing.
 */
package app.services.account;

import app.files2.Message2;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;

import java.util.function.Consumer;

public final class AccountCreateResultConsumer implements Consumer<Object>
{
    /**
     * Selects the branch: 0 also closes the progress dialog, and any other value only shows the
     * result.
     */
    public final int mode;
    public final ServiceAccountCreateOrLoginActivity activity;
    
    public AccountCreateResultConsumer(ServiceAccountCreateOrLoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object message) {
        int i = this.mode;
        ServiceAccountCreateOrLoginActivity activity = this.activity;
        // The argument must be a Message2; any other object makes this cast throw
        // ClassCastException.
        Message2 msgResult = (Message2)message;
        switch (i) {
            case 0:
                int i1 = ServiceAccountCreateOrLoginActivity.DEFAULT_FLAG;
                if (!activity.isFinishing()) {
                    // An IllegalArgumentException from dismiss is swallowed, so the result toast
                    // is still shown and the field is still cleared.
                    try {
                        if ((activity.loginService != null) && (activity.loginService.isShowing())) {
                            activity.loginService.dismiss(); }
                    }
                    catch (IllegalArgumentException illArgExc) { }
                    // Cleared so a later run does not touch a dialog that has already been closed.
                    activity.loginService = null;
                    if (msgResult.isWarningOrError()) {
                        AppUtils.showMessageToast(activity, msgResult, 2500); }
                    else {
                        AppUtils.showMessageToast(activity, msgResult, 900);
                        // The activity finishes only on success, so after an error the user's
                        // input stays on screen.
                        activity.finish();
                    }
                }
                break;
            default:
                int result = ServiceAccountCreateOrLoginActivity.DEFAULT_FLAG;
                if (!activity.isFinishing()) {
                    if (msgResult.isWarningOrError()) {
                        AppUtils.showMessageToast(activity, msgResult, 2500); }
                    else {
                        AppUtils.showMessageToast(activity, msgResult, 900);
                        activity.finish();
                    }
                }
        }
    }

}
