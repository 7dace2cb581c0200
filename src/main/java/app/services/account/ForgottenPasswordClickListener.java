/*
 * Handles the two buttons of the forgotten-password screen. Action 0 reads the account name, the
 * new password with its repetition and a free-text message, then validates the email and the
 * passwords. It then sends a support mail through the service server that contains the hashed new
 * password and device and license details. The result is toasted, and the activity finishes with
 * result -1 only on success. Any other action closes the screen.
 */
package app.services.account;

import android.view.View;

import app.db.CashboxDbHelper;
import app.files2.Message2;
import app.helper.CashboxUtils;
import app.network.CommonUtils;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.services.ServiceAccountForgottenActivity;
import com.pepperm.cashbox.demo.R;

/**
 * Klick-Handler der Aktivität "Passwort vergessen"
 */
public final class ForgottenPasswordClickListener implements View.OnClickListener
{
    public final ServiceAccountForgottenActivity activity;
    /**
     * 0 submits the request, and any other value acts as the close button.
     */
    public final int action;
    
    public ForgottenPasswordClickListener(ServiceAccountForgottenActivity activity, int action) {
        this.action = action;
        this.activity = activity; }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                ServiceAccountForgottenActivity activity1 = this.activity;
                String accountName = activity1.accountNameEditText.getText().toString();
                String accountPwd = activity1.accountPasswordEditText.getText().toString();
                String accountPwdRepeat = activity1.accountPasswordRepeatEditText.getText().toString();
                String strMessage = activity1.messageEditText.getText().toString();
                // The name is trimmed and lowercased, and the passwords trimmed, the same way
                // account creation does before hashPassword. The same typed values therefore yield
                // the same hash.
                String s = accountName.trim().toLowerCase();
                String s2 = accountPwd.trim();
                String s3 = accountPwdRepeat.trim();
                Message2 msgEmailValidate = CommonUtils.validateEmailAddress(activity1, s);
                if (!msgEmailValidate.isError()) {
                    // An empty or mismatched password gets the same repeat error. For example,
                    // "abc" and " abc" are equal after trim and pass on to the strength check.
                    if (!s2.equals(s3) || s2.isEmpty()) {
                        msgEmailValidate = Message2.newError();
                        msgEmailValidate.setText(activity1.getString(R.string.txt_servicesAccountPasswdRepeatError)); }
                    else {
                        // Password strength is checked only once both entries match and are
                        // non-empty.
                        msgEmailValidate = ReceiptPositionProcedures.validatePasswordStrength(activity1, s2);
                        if (!msgEmailValidate.isError()) {
                            // Subject line made from the password label, the forgotten-password
                            // label and the app name.
                            String s4 = activity1.getString(R.string.lbl_password) + " " + activity1.getString(R.string.lbl_passwordForgotten) + " - " + activity1.getString(BrandConfig.APP_NAME_RES);
                            // Only the hash of name and password goes into the mail, never the
                            // plain password.
                            final String s5 = CashboxUtils.hashPassword(s, s2);
                            // Body: hint text, a separator line, the account name, the hashed
                            // password, another separator, then the user's own message.
                            String s6 = ((((((((((((activity1.getString(R.string.txt_passwordForgottenHint) + "\n\n") + "---------------------------------------------------\n") + activity1.getString(R.string.lbl_servicesAccountName)) + ": ") + s) + "\n") + activity1.getString(R.string.lbl_password)) + ": ") + s5) + "\n") + "---------------------------------------------------\n") + "\n") + strMessage;
                            String s7 = activity1.getString(R.string.txt_supportRequestEmailBody);
                            // Fills the support template: $0 body, $1 edition, $2 database
                            // version, $3 app UUID, $4 device ID with cashbox name, $5 license key
                            // with status code and text, $6 account name, $7 customer address.
                            String s8 = s7.replace("$0", s6).replace("$1", LicenseManager.getEditionName() + " (com.pepperm.cashbox.demo, 4.4.20)").replace("$2", Integer.toString(CashboxDbHelper.getCheckedDatabase(false).getVersion())).replace("$3", SettingKey.APP_UUID.getValue()).replace("$4", LicenseManager.getDeviceId() + " ('" + SettingKey.CASHBOX_NAME.getValue() + "')").replace("$5", LicenseManager.getLicenseKey() + " (" + LicenseManager.licenseStatus.code + ", " + LicenseManager.licenseStatus.text + ")").replace("$6", SettingKey.SERVICE_ACCOUNT_NAME.getValue()).replace("$7", LicenseManager.getCustomerAddress());
                            // Sent with the stored server URL, trusted certificates and the
                            // account credentials currently saved in the settings, not the ones
                            // typed here.
                            Message2 msgResult = CommonUtils.sendMailViaServer(activity1, SettingKey.SERVICE_SERVER_BASEURL.getValue(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getValue(), SettingKey.SERVICE_ACCOUNT_NAME.getValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(), SettingKey.APP_UUID.getValue(), null, "support@helpdesk.example", null, s4, s8, null, null);
                            // On success the server's own text is replaced by the thank-you
                            // message.
                            if (!msgResult.isWarningOrError()) {
                                msgResult = Message2.newInfo();
                                msgResult.setText(activity1.getString(R.string.txt_supportRequestThankYou)); 
                            }
                            msgEmailValidate = msgResult;
                        }
                    }
                }
                // Errors use duration 0 and keep the screen open. Success shows for 2500 ms, then
                // sets result -1 (Activity.RESULT_OK) and finishes.
                if (msgEmailValidate.isWarningOrError()) {
                    AppUtils.showMessageToast(activity1, msgEmailValidate, 0); }
                else {
                    AppUtils.showMessageToast(activity1, msgEmailValidate, 2500);
                    activity1.setResult(-1);
                    activity1.finish();
                }
                break;
            default:
                ServiceAccountForgottenActivity.closeButtonClicked(this.activity, v);
        }
    }

}
