/*
 * Reacts to the closing of license dialogs by reading the dialog's result code. With action 0,
 * result 3 opens an upgrade question whose own listener uses action 1, and result 4 opens a
 * single-choice list for deactivating another device. Every other action runs a mode 2 online
 * check on result 3, reusing the wait dialog that LicenseButtonListener left in activity.dialog.
 */
package app.settings4;

import android.content.DialogInterface;
import android.widget.TextView;

import app.adapters.SelectionListAdapter;
import app.model.tse.AlertDialog;
import app.notification.SelectionDialog;
import app.settings3.LicenseManager;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.pepperm.cashbox.demo.R;

public final class LicenseDismissListener implements DialogInterface.OnDismissListener {

    public final int dismissAction;
    public final LicenseActivity activity;
    public final AlertDialog dialog;

    public LicenseDismissListener(LicenseActivity licenseActivity, AlertDialog alertDialog, int action) {
        this.dismissAction = action;
        this.activity = licenseActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int action = this.dismissAction;
        AlertDialog dialog = this.dialog;
        LicenseActivity activity = this.activity;
        switch (action) {
            case 0: {
                int flag = LicenseActivity.defaultFlag;
                // Only results 3 and 4 lead anywhere; any other result ends the flow without a
                // follow-up dialog.
                int result = dialog.result;
                if (result == 3) {
                    AlertDialog dialog2 = new AlertDialog(activity);
                    dialog2.setTitle(R.string.lbl_licenseUpgrade);
                    dialog2.setMessageResource(R.string.txt_licenseUpgradeAsk);
                    dialog2.setPositiveButtonResource(R.string.lbl_licenseUpgrade);
                    dialog2.setNegativeButtonResource(R.string.lbl_cancel);
                    dialog2.setCloseButtonVisible(false);
                    // Action 1 routes this dialog's result to the default branch below, which
                    // starts the check only on result 3.
                    dialog2.setOnDismissListener(new LicenseDismissListener(activity, dialog2, 1));
                    dialog2.show();
                    return;
                } else if (result == 4) {
                    SelectionDialog selectionDialog = new SelectionDialog(activity);
                    selectionDialog.setTitle(R.string.lbl_licenseDeactivateOther);
                    TextView textView = selectionDialog.messageTextView;
                    textView.setText(R.string.lbl_licenseDeactivateOtherDesc);
                    // 0 is View.VISIBLE, which shows the description text under the title.
                    textView.setVisibility(0);
                    // Single selection, with no automatic pick of a lone entry and no selection
                    // buttons; DialogDismissListener2 with code 4 handles the outcome when the
                    // list closes.
                    selectionDialog.autoSelectSingle = false;
                    selectionDialog.setMultiSelect(false);
                    selectionDialog.setCloseVisible(true);
                    selectionDialog.setSelectionButtonsVisible(false);
                    selectionDialog.setListAdapter(new SelectionListAdapter(15));
                    selectionDialog.setOnDismissListener(new DialogDismissListener2(activity, selectionDialog, 4));
                    selectionDialog.show();
                    return;
                } else {
                    return;
                }
            }
            default: {
                int flag = LicenseActivity.defaultFlag;
                if (dialog.result == 3) {
                    // This shows the wait dialog that LicenseButtonListener stored in
                    // the activity's dialog, and registers the listener before the check starts.
                    activity.dialog.show();
                    LicenseManager.addStatusListener(activity.deviceListRefresher);
                    LicenseManager.checkLicenseOnline(activity.getLicenseKey(), 2, "", true, false);
                    return;
                }
                return;
            }
        }
    }
}
