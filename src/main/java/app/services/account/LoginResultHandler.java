/*
 * Consumes a Message2 result from a login or unregister call and updates the services fragment
 * from it. Mode 0 shows success or failure text, in matching colors, in the account info view
 * under a fragment condition. Other modes run auto login again, reload the views, and toast
 * warnings or errors unless their text contains 401.
 */
package app.services.account;

import android.view.View;
import android.widget.Toast;

import com.pepperm.cashbox.demo.R;

import app.ui.helpers.AppUtils;
import app.files2.Message2;
import app.model.tse.UIUtility;

import java.util.function.Consumer;

public final class LoginResultHandler implements Consumer {
    public final int mode;
    public final ServicesConfigFragment fragment;

    public LoginResultHandler(ServicesConfigFragment configFragment, int jobmode) {
        this.mode = jobmode;

        this.fragment = configFragment;
    }

    @Override
    public final void accept(Object msg) {
        // The argument must be a Message2; any other type throws ClassCastException.
        final Message2 nsr = (Message2) msg;
        ServicesConfigFragment scf = this.fragment;

        switch (mode) {
            case 0:
                if (scf.m()) {
                    // Only an info result counts as success; any other level shows the failure
                    // label, the error label and the message text in the red color.
                    if (nsr.isInfo()) {
                        scf.accountInfoText.setText(scf.j(R.string.lbl_login_success2));
                        scf.accountInfoText.setTextColor(UIUtility.getThemeColor(scf.H(), R.attr.dialogTextColor));
                        scf.accountInfoText.setVisibility(View.VISIBLE);
                    } else {
                        scf.accountInfoText.setText(scf.j(R.string.lbl_login_failure) + " " + scf.j(R.string.lbl_error) + " " + nsr.text);
                        scf.accountInfoText.setTextColor(UIUtility.getColorSafe(scf.H(), R.color.ppm_red_normal));
                        scf.accountInfoText.setVisibility(View.VISIBLE);
                    }
                }
            break;

            default:
                scf.autoLogin();

                scf.loadSettingsIntoViews();

                // Example: an error whose text contains 401 stays silent, while any other warning
                // or error shows a short toast.
                if (nsr.isWarningOrError() && !nsr.text.contains("401")) {
                    AppUtils.showMessageToast(scf.H(), nsr, Toast.LENGTH_SHORT);
                }
            break;
        }
    }
}
