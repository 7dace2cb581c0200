/*
 * Receives the Message2 result of a background TSE task started from BasicSettingsGermanyActivity.
 * In every mode it reloads the smartcard settings and dismisses the progress dialog the activity
 * holds in pendingTseDriver. Mode 0 reports a warning or error result as a message toast and
 * anything else as a passed function check. Other modes show the result only when it is non-null
 * and has text.
 */
package app.pelvotec;

import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ResultCallback;
import app.files2.Message2;
import app.model.tse.AlertDialog;
import app.ui.helpers.AppUtils;

public final class TseCheckCallback implements ResultCallback
{
    public final int mode;
    public final BasicSettingsGermanyActivity activity;

    public TseCheckCallback(BasicSettingsGermanyActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object object, boolean terminated)
    {
        int resultOK = BasicSettingsGermanyActivity.NO_RESULT;

        // Mode 0 reads the result without a null check, so it needs a non-null Message2.
        Message2 result = (Message2) object;
        BasicSettingsGermanyActivity activity = (BasicSettingsGermanyActivity) this.activity;
        switch (this.mode) {
            case 0:
                // The settings are reloaded before any message is shown, so the screen reflects
                // the state after the task.
                activity.loadSmartcardSettings();
                AlertDialog dialog = activity.pendingTseDriver;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (result.isWarningOrError()) {
                    AppUtils.showMessageToast(activity, result, 0);
                } else {
                    AppUtils.showToast(activity, R.string.txt_tseFunctionCheckOK);
                }
                return;
            default:
                activity.loadSmartcardSettings();
                AlertDialog alertDialog = activity.pendingTseDriver;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // A null result or one with empty text closes the dialog without any toast.
                if (result != null
                        && !result.text.isEmpty()) {
                    AppUtils.showMessageToast(activity, result, 0);
                }
        }
    }
}
