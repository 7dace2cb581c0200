/*
 * Applies server responses about the account to ServiceAccountFragment, taking a Message2 as the
 * result. Mode 0 follows an unregister call: it reloads the account, refreshes the server info and
 * the buttons, and toasts any warning or error. Other modes follow a device login. While
 * fragment.m() is true, they write a green success line or an orange failure line into
 * accountInfoView.
 */
package app.services.account;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.model.tse.UIUtility;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import java.util.function.Consumer;

public final class AccountStatusConsumer implements Consumer<Object>
{
    public final ServiceAccountFragment owner;
    public final int mode;
    
    public AccountStatusConsumer(ServiceAccountFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object msg) {
        int i = this.mode;
        Message2 result = (Message2)msg;
        switch (i) {
            case 0:
                ServiceAccountFragment accountFragment = this.owner;
                // Called in this order so that the displayed name and buttons match the settings
                // after the unregister.
                accountFragment.reloadAccount();
                accountFragment.updateServerInfo();
                accountFragment.updateButtonVisibility();
                if (result.isWarningOrError()) {
                    AppUtils.showMessageToast(accountFragment.H(), result, 0); }
                
                break;
            default:
                ServiceAccountFragment fragment = this.owner;
                if (fragment.m()) {
                    if (result.isInfo()) {
                        // "$1" in the success label is replaced by the stored account name, and
                        // the text is colored green.
                        fragment.accountInfoView.setText(fragment.j(R.string.lbl_login_success).replace("$1", SettingKey.SERVICE_ACCOUNT_NAME.getValue()));
                        fragment.accountInfoView.setTextColor(UIUtility.getColorSafe(fragment.H(), R.color.ppm_green_normal));
                        fragment.accountInfoView.setVisibility(0); }
                    else {
                        // Concatenates the failure label, the error label and the server's message
                        // text, separated by spaces.
                        fragment.accountInfoView.setText(fragment.j(R.string.lbl_login_failure) + " " + fragment.j(R.string.lbl_error) + " " + result.text);
                        fragment.accountInfoView.setTextColor(UIUtility.getColorSafe(fragment.H(), R.color.speedy_primary_orange));
                        fragment.accountInfoView.setVisibility(0);
                    }
                }
        }
    }

}
