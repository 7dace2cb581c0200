/*
 * One click listener serves several buttons of BasicSettingsGermanyActivity, and the mode chosen
 * at construction selects the action. The actions are a help text, a TSE function check, a TSE
 * info dialog, an e-mail dialog, and closing the screen. The check and the info dialog first store
 * the smartcard inputs. If the configured TSE driver type needs a certificate and storage
 * permission is missing, they only request the permission, so the user must press the button again
 * once it is granted. The function check shows a progress dialog and runs TseFunctionCheckTask in
 * the background, and TseCheckCallback closes the dialog and reports the result.
 */
package app.pelvotec;

import android.view.View;

import com.brideto.cashbox.model.devices.tse.TseDriverType;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.helper.CashboxUtils;
import app.model.tse.AlertDialog;
import app.settings3.SettingKey;
import app.settings4.DialogDismissListener2;

public final class BasicSettingsClickListener implements View.OnClickListener
{
    public final int mode;
    public final BasicSettingsGermanyActivity activity;

    public BasicSettingsClickListener(BasicSettingsGermanyActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        BasicSettingsGermanyActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                int result = BasicSettingsGermanyActivity.NO_RESULT;
                CashboxUtils.showHelpResource(activity, R.string.helpTxt_tsePinPukHint);
                return;
            case 1:
                int resultOK = BasicSettingsGermanyActivity.NO_RESULT;
                // The inputs are stored before SettingKey.SMARTCARD_DRIVER is read below.
                activity.saveSmartcardInputs();
                if (TseDriverType.fromCode(SettingKey.SMARTCARD_DRIVER.getValue()).requiresCertificate &&
                        !FilePermissionHelper.hasStoragePermission(activity)) {
                    // Only the permission request happens here. The check itself is not started in
                    // this click.
                    activity.filePermissionHelper.checkPermissionAndRequest();
                } else {
                    // The progress dialog is kept on the activity so that TseCheckCallback in mode
                    // 0 can dismiss it when the background check finishes.
                    activity.pendingTseDriver = new AlertDialog(activity);
                    activity.pendingTseDriver.setProgressVisible(true);
                    activity.pendingTseDriver.setPopupTitle(R.string.lbl_waitForResponse);
                    activity.pendingTseDriver.show();
                    BaseAsyncTask checkTask = new TseFunctionCheckTask();
                    // Callback mode 0 reloads the smartcard settings, closes the progress dialog
                    // and shows either the check's message or a success toast.
                    checkTask.addCallback(new TseCheckCallback(activity, 0));
                    checkTask.execute();
                }
                return;
            case 2:
                int resultInfo = BasicSettingsGermanyActivity.NO_RESULT;
                activity.saveSmartcardInputs();
                if (TseDriverType.fromCode(SettingKey.SMARTCARD_DRIVER.getValue()).requiresCertificate &&
                        !FilePermissionHelper.hasStoragePermission(activity)) {
                    activity.filePermissionHelper.checkPermissionAndRequest();
                } else {
                    // This path has the same permission guard as mode 1, but opens the info dialog
                    // directly without a background task.
                    new TseInfoDialog(activity).show();
                }
                return;
            case 3:
                int resultEmail = BasicSettingsGermanyActivity.NO_RESULT;
                activity.saveSmartcardInputs();
                AlertDialog emailDialog = new AlertDialog(activity);
                emailDialog.setTitle(R.string.lbl_emailData);
                emailDialog.showInput();
                // The input starts with the stored e-mail address. Sending is left to the dismiss
                // listener built with the activity and this dialog.
                emailDialog.setInputText(SettingKey.EMAIL_ADDRESS.getValue());
                emailDialog.setInputLabel(R.string.lbl_emailAddress);
                emailDialog.setPositiveButtonResource(R.string.lbl_send);
                emailDialog.setNegativeButtonResource(R.string.lbl_cancel);
                emailDialog.setOnDismissListener(new DialogDismissListener2(activity, emailDialog, 5));
                emailDialog.show();
                return;
            default:
                // Any mode other than 0 to 3 closes the screen.
                BasicSettingsGermanyActivity.onCloseButtonClicked(activity, view);
                return;
        }
    }
}
