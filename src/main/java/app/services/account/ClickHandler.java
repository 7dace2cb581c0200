/*
 * Handles clicks on the services settings screen, with the action chosen by mode. Modes 0, 2 and 3
 * open a confirmation dialog and pass it to a DismissHandler (modes 1, 0 and 2 respectively),
 * which acts only when the dialog's result is 3. Mode 1 saves and reloads settings directly, and
 * any other mode shows an account-deletion warning dialog with no follow-up action.
 */
package app.services.account;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.ui.helpers.AppUtils;
import app.files2.Message2;
import app.receipt.DaldaFen;
import app.sync.ServiceSyncManager;
import app.model.tse.AlertDialog;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final ServicesConfigFragment fragment;

    public ClickHandler(ServicesConfigFragment configFragment, int jobmode) {
        this.mode = jobmode;

        this.fragment = configFragment;
    }

    @Override
    public final void onClick(View view) {
        ServicesConfigFragment scf;

        switch (this.mode) {
            case 0:
                scf = this.fragment;

                AlertDialog ad = new AlertDialog(scf.H());
                ad.setTitle(R.string.lbl_servicesSyncFullRunning);
                ad.setMessageResource(R.string.lbl_servicesSyncFullRunningWarning);
                ad.setNegativeButtonResource(R.string.lbl_cancel);
                ad.setPositiveButtonResource(R.string.lbl_continue);
                // DismissHandler mode 1 restarts a full resync when this dialog closes with result
                // 3.
                ad.setOnDismissListener(new DismissHandler(scf, ad, 1));
                ad.show();
                break;

            case 1:
                scf = this.fragment;

                scf.saveSettings();
                scf.loadSettingsIntoViews();
            break;

            case 2:
                scf = this.fragment;

                ad = new AlertDialog(scf.H());
                ad.setTitle(R.string.lbl_servicesArchive);
                ad.setMessageResource(R.string.txt_servicesArchiveNowExplanation);
                ad.setNegativeButtonResource(R.string.lbl_cancel);
                ad.setPositiveButtonResource(R.string.lbl_continue);
                // DismissHandler mode 0 resets the archive time, counters and progress when this
                // dialog closes with result 3.
                ad.setOnDismissListener(new DismissHandler(scf, ad, 0));
                ad.show();
            break;

            case 3:
                // The tracker's batch limit decides whether the service check below runs.
                int batchLimit = ServiceSyncManager.getTracker().batchLimit;
                scf = this.fragment;

                // 401: skip the service check and go straight to the logoff dialog
                if (batchLimit != 401) {

                    // In every other case the logoff is blocked if the service check reports a
                    // warning or error, and its text is shown as a short toast.
                    Message2 nsr = DaldaFen.checkServices(true);
                    if (nsr.isWarningOrError()) {
                        AppUtils.showToastShort(scf.H(), nsr.text);

                        return;
                    }
                }

                ad = new AlertDialog(scf.H());
                ad.setTitle(R.string.lbl_logoff);
                ad.setMessageResource(R.string.lbl_servicesAccountLogoffWarning);
                ad.setPositiveButtonResource(R.string.lbl_logoff);
                ad.setNegativeButtonResource(R.string.lbl_cancel);
                // DismissHandler mode 2 takes its default branch, which clears the account info
                // and unregisters the device.
                ad.setOnDismissListener(new DismissHandler(scf, ad, 2));
                ad.show();
                break;

            default:

                ad = new AlertDialog(this.fragment.g());
                ad.setTitleIcon(R.drawable.warning);
                ad.setTitle(R.string.lbl_servicesAccountDelete);
                // The $1 placeholder in the warning text is replaced with the
                // lbl_servicesAccountDeleteASCII string.
                ad.setMessage(view.getContext().getString(R.string.txt_servicesAccountDeleteWarning).replace("$1", view.getContext().getString(R.string.lbl_servicesAccountDeleteASCII)));
                // Only a close button is offered and no dismiss listener is set, so closing this
                // dialog triggers nothing further.
                ad.setCloseButtonVisible(true);
                ad.show();
            break;
        }
    }
}
