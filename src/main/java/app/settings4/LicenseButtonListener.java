/*
 * Handles the license screen's buttons by action code. Code 0 opens the order page, codes 1 and 2
 * start an online license check, and other codes close the screen. The check branches first clear
 * caches and require a network connection. They then store a cancelable wait dialog in
 * activity.dialog, register a status listener with LicenseManager and call checkLicenseOnline with
 * mode 1 or 3. LicenseDismissListener later reuses that stored dialog for a mode 2 check.
 */
package app.settings4;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.database.DBManager;
import app.files2.Message2;
import app.model.tse.AlertDialog;
import app.network.NetworkManager;
import app.receipt.DaldaFen;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.pepperm.cashbox.demo.R;

public final class LicenseButtonListener implements View.OnClickListener {

    public final int clickAction;
    public final LicenseActivity activity;

    public LicenseButtonListener(LicenseActivity licenseActivity, int action) {
        this.clickAction = action;
        this.activity = licenseActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.clickAction;
        LicenseActivity activity = this.activity;
        switch (action) {
            case 0: {
                int flag = LicenseActivity.defaultFlag;
                String str = BrandConfig.ORDER_URL;
                // With ORDER_URL null or empty, the click does nothing. Otherwise the URL, the
                // query prefix and the device id from LicenseManager are joined in that order and
                // opened with an ACTION_VIEW intent, so the page opens in whatever app handles the
                // link.
                if (str != null && str.length() > 0) {
                    String safeUrl = aavax.xml.stream.a_2.o(str, "?edition=PRO&deviceID=").append(LicenseManager.getDeviceId()).toString();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(safeUrl));
                    activity.startActivity(intent);
                    return;
                }
                return;
            }

            case 1:
                LicenseActivationListener annonRefresher = activity.deviceListRefresher;
                DBManager.cleanupCaches();
                // Both check branches stop with a 2.5 second toast when offline, before any
                // listener is touched or any dialog is shown.
                if (!NetworkManager.getInstance().isConnected()) {
                    AppUtils.showToastWithDuration(activity, R.string.lbl_services_http_444, 2500);
                    return;
                }
                // deviceListRefresher is removed before the demo is ended and added back only
                // after the wait dialog is shown, so it is registered when checkLicenseOnline runs
                // in mode 1.
                LicenseManager.removeStatusListener(annonRefresher);
                LicenseManager.onDemoEnded();
                AlertDialog alertDialog = new AlertDialog(activity);
                // The wait dialog is kept in the activity's dialog field so LicenseDismissListener can show it
                // again later.
                activity.dialog = alertDialog;
                alertDialog.setCancelable(true);
                activity.dialog.setMessage(activity.getString(R.string.txt_licenseCheckWait));
                activity.dialog.setIndeterminateVisible(true);
                activity.dialog.show();
                LicenseManager.addStatusListener(annonRefresher);
                LicenseManager.checkLicenseOnline(activity.getLicenseKey(), 1, "", true, false);
                return;

            case 2: {
                int flag = LicenseActivity.defaultFlag;
                DBManager.cleanupCaches();
                if (!NetworkManager.getInstance().isConnected()) {
                    AppUtils.showToastWithDuration(activity, R.string.lbl_services_http_444, 2500);
                    return;
                }
                // Case 2 also requires DaldaFen.checkServices to report no warning or error.
                // Otherwise its text is shown in a toast and no check runs.
                Message2 statusMsg = DaldaFen.checkServices(true);
                if (statusMsg.isWarningOrError()) {
                    AppUtils.showToastShort(activity, statusMsg.text);
                    return;
                }
                AlertDialog alertDialog2 = new AlertDialog(activity);
                activity.dialog = alertDialog2;
                alertDialog2.setCancelable(true);
                activity.dialog.setMessage(activity.getString(R.string.txt_licenseCheckWait));
                activity.dialog.setIndeterminateVisible(true);
                activity.dialog.show();
                // Unlike case 1, this branch registers licenseRefresher rather than
                // deviceListRefresher, does not remove it first, and checks in mode 3.
                LicenseManager.addStatusListener(activity.licenseRefresher);
                LicenseManager.checkLicenseOnline(activity.getLicenseKey(), 3, "", true, false);
                return;
            }

            default:
                LicenseActivity.closeFromView(activity, view);
                return;
        }
    }
}
