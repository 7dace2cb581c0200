/*
 * Handles three buttons on ServiceAccountFragment. Action 0 logs off, action 1 deletes the account
 * and any other action edits the server URL, each by building an AlertDialog. Logoff and delete
 * first run DaldaFen.checkServices(true), and a warning or error is shown as a short toast and
 * aborts. Logoff skips that check when the tracker's batchLimit is 401. Each dialog's outcome is
 * handled by its dismiss listener: AccountDialogDismissListener mode 1 for logoff, DismissHandler
 * 9 for delete, and AccountDialogDismissListener mode 0 for the URL.
 */
package app.services.account;

import android.view.View;

import app.files2.Message2;
import app.model.tse.AlertDialog;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.timerecord.DismissHandler;
import app.ui.helpers.AppUtils;

import com.pepperm.cashbox.demo.R;

public final class ServiceAccountClickListener implements View.OnClickListener
{
    public final ServiceAccountFragment owner;
    public final int action;
    
    public ServiceAccountClickListener(ServiceAccountFragment owner, int action) {
        this.action = action;
        this.owner = owner; }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                // The service check is skipped only when batchLimit equals 401.
                if (ServiceSyncManager.getTracker().batchLimit != 401) {
                    Message2 msgCheckBillingAutomatic = DaldaFen.checkServices(true);
                    if (msgCheckBillingAutomatic.isWarningOrError()) {
                        AppUtils.showToastShort(owner.H(), msgCheckBillingAutomatic.text);
                        return;
                    }
                }
                AlertDialog dialogQuestion = new AlertDialog(owner.H());
                dialogQuestion.setTitle(R.string.lbl_logoff);
                dialogQuestion.setMessageResource(R.string.lbl_servicesAccountLogoffWarning);
                dialogQuestion.setPositiveButtonResource(R.string.lbl_logoff);
                dialogQuestion.setNegativeButtonResource(R.string.lbl_cancel);
                // Mode 1 of the dismiss listener hides the login status and unregisters the
                // device.
                dialogQuestion.setOnDismissListener(new AccountDialogDismissListener(owner, dialogQuestion, 1));
                dialogQuestion.show();
                break;
            }
            case 1: {
                // Unlike logoff, delete always runs the service check.
                Message2 msgCheckBillingAutomatic = DaldaFen.checkServices(true);
                if (msgCheckBillingAutomatic.isWarningOrError()) {
                    AppUtils.showToastShort(v.getContext(), msgCheckBillingAutomatic.text);
                    return;
                }
                AlertDialog dialogQuestion = new AlertDialog(v.getContext());
                dialogQuestion.setTitle(R.string.lbl_servicesAccountDelete);
                dialogQuestion.setTitleIcon(R.drawable.stop);
                // "$1" in the warning is replaced by the lbl_servicesAccountDeleteASCII string,
                // and an input field is shown below it.
                dialogQuestion.setMessage(v.getContext().getString(R.string.txt_servicesAccountDeleteWarning).replace("$1", v.getContext().getString(R.string.lbl_servicesAccountDeleteASCII)));
                dialogQuestion.showInput();
                dialogQuestion.setInputLabel(0);
                dialogQuestion.setPositiveButtonResource(R.string.lbl_delete);
                dialogQuestion.setNegativeButtonResource(R.string.lbl_cancel);
                // DismissHandler 9 receives the fragment, the dialog and the clicked view to act
                // on the dialog's result.
                dialogQuestion.setOnDismissListener(new DismissHandler(9, owner, dialogQuestion, v));
                dialogQuestion.show();
                break;
            }
            default: {
                AlertDialog dialogQuestion = new AlertDialog(v.getContext());
                dialogQuestion.setMessage(v.getContext().getString(R.string.txt_servicesServerURLEdit));
                dialogQuestion.showInput();
                dialogQuestion.setInputLabel(0);
                // Prefilled with the current base URL, so the user edits it rather than retyping
                // it.
                dialogQuestion.setInputText(SettingKey.SERVICE_SERVER_BASEURL.getValue());
                dialogQuestion.setNegativeButtonResource(R.string.lbl_cancel);
                dialogQuestion.setPositiveButtonResource(R.string.lbl_OK);
                dialogQuestion.setOnDismissListener(new AccountDialogDismissListener(owner, dialogQuestion, 0));
                dialogQuestion.show();
            }
        }
    }

}
