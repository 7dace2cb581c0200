/*
 * Handles the buttons of the create-or-login screen. Action 0 opens the forgotten-password screen.
 * Action 1 either shows a login warning dialog or, when the activity's mode is 1, creates an
 * account. Account creation shows a progress dialog in loginService, validates the input, hashes
 * the password and posts an asynchronous create request to the service server. Every early
 * validation outcome goes to AccountCreateResultConsumer mode 0, which also closes that progress
 * dialog. Any other action closes the screen.
 */
package app.services.account;

import android.content.Intent;
import android.view.View;

import androidx.emoji2.text.u_2;

import app.pelsavio.DismissHandler;
import app.files2.Message2;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.network.CommonUtils;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.receipt.position.ReceiptPositionProcedures;
import app.helper.CashboxUtils;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;
import com.brideto.cashbox.view.services.ServiceAccountForgottenActivity;
import com.pepperm.cashbox.demo.R;

import logging.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceAccountActionListener implements View.OnClickListener
{
    public final ServiceAccountCreateOrLoginActivity activity;
    public final int action;
    
    public ServiceAccountActionListener(ServiceAccountCreateOrLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity; }

    @Override
    public final void onClick(View v) {
        int i = this.action;
        ServiceAccountCreateOrLoginActivity activity = this.activity;
        switch (i) {
            case 0:
                int i1 = ServiceAccountCreateOrLoginActivity.DEFAULT_FLAG;
                activity.startActivity(new Intent(activity, ServiceAccountForgottenActivity.class));
                break;
            case 1:
                // Outside mode 1 the button only opens a warning dialog. What follows its
                // dismissal is decided by DismissHandler with code 26.
                if (activity.mode != 1) {
                    AlertDialog dialogWarning = new AlertDialog(activity);
                    dialogWarning.setTitle(R.string.lbl_warning);
                    dialogWarning.setTitleIcon(R.drawable.stop);
                    dialogWarning.setMessageResource(R.string.lbl_servicesAccountLoginWarning);
                    dialogWarning.setNegativeButtonResource(R.string.lbl_cancel);
                    dialogWarning.setPositiveButtonResource(R.string.lbl_login);
                    dialogWarning.setOnDismissListener(new DismissHandler(activity, dialogWarning, 26));
                    dialogWarning.show();
                }
                else {
                    String accountName = activity.accountNameEditText.getText().toString();
                    String accountPwd = activity.accountPasswordEditText.getText().toString();
                    String accountPwdRepeat = activity.accountPasswordRepeatEditText.getText().toString();
                    // The progress dialog is shown before validation and stored in loginService,
                    // so AccountCreateResultConsumer mode 0 can close it whatever the outcome.
                    activity.loginService = new AlertDialog(activity);
                    activity.loginService.setCancelable(true);
                    activity.loginService.setMessage(activity.getString(R.string.txt_servicesAccountCreateProgress));
                    activity.loginService.setIndeterminateVisible(true);
                    activity.loginService.show();
                    AccountCreateResultConsumer accountCreateResultConsumer = new AccountCreateResultConsumer(activity, 0);
                    String s = accountName.trim().toLowerCase();
                    String s2 = accountPwd.trim();
                    String s3 = accountPwdRepeat.trim();
                    Message2 msgValidate = CommonUtils.validateEmailAddress(activity, s);
                    if (!msgValidate.isError()) {
                        // Only equality is checked here. An empty password is caught by the loop
                        // below, which finds no non-whitespace code point.
                        if (!s2.equals(s3)) {
                            msgValidate = Message2.newError();
                            msgValidate.setText(activity.getString(R.string.txt_servicesAccountPasswdRepeatError));
                        }
                        else {
                            // the password must contain at least one non-whitespace character
                            for
                            (
                                int j = 0, length = s2.length();
                                j < length;
                            )
                            {
                                // Walks the password by code point. The first non-whitespace one
                                // leads to the request and a return. If none is found, for example
                                // "" or a single U+2003 that trim leaves in place, the loop ends
                                // and the repeat error follows.
                                int p = s2.codePointAt(j);
                                if (!Character.isWhitespace(p) ) {
                                    msgValidate = ReceiptPositionProcedures.validatePasswordStrength(activity, s2);
                                    // A weak password is reported at once and stops creation
                                    // before any hashing or network call.
                                    if (msgValidate.isError()) {
                                        accountCreateResultConsumer.accept(msgValidate);
                                        return;
                                    }
                                    final String s4 = CashboxUtils.hashPassword(s, s2);
                                    // The request listener gets the result consumer, the activity,
                                    // the normalized name and the hash.
                                    u_2 networkResultObserver = new u_2(accountCreateResultConsumer, activity, s, s4);
                                    // The request is only sent when both the name and the hash are
                                    // non-empty.
                                    if (!s.isEmpty() && !s4.isEmpty()) {
                                        // URL: base URL + "/srvAccountReadWrite.php" with the
                                        // URL-encoded name and hash. The helper then receives the
                                        // builder, the APP_UUID key and the "&action=create"
                                        // suffix, and returns the final URL string.
                                        StringBuilder urlBuilder = new StringBuilder().append(SettingKey.SERVICE_SERVER_BASEURL.getValue()).append("/srvAccountReadWrite.php?accountName=").append(NetworkManager.urlEncode(s)).append("&accountPasswd=").append(NetworkManager.urlEncode(s4)).append("&appUUID=");
                                        String s5 = ExceptionLogger.appendSettingValueAndSuffix(SettingKey.APP_UUID, urlBuilder, "&action=create");
                                        // TLS is set up for the base URL before the request object
                                        // is created.
                                        NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getValue(), (String)null, false);
                                        NetworkHttpRequest nhr = new NetworkHttpRequest();
                                        nhr.setTimeoutSeconds(SettingKey.SERVICE_SERVER_TIMEOUT.getIntValue());
                                        JSONObject data;
                                        // The body carries an "address" object whose seven fields
                                        // are all empty strings.
                                        data = new JSONObject();
                                        try {
                                            final JSONObject address;
                                            address = new JSONObject();
                                            address.put("name", (Object)"");
                                            address.put("street", (Object)"");
                                            address.put("postalCode", (Object)"");
                                            address.put("city", (Object)"");
                                            address.put("country", (Object)"");
                                            address.put("phone", (Object)"");
                                            address.put("email", (Object)"");
                                            data.put("address", (Object)address);
                                        }
                                        catch (JSONException e) {
                                            // A JSON failure is only logged, and the request is
                                            // still sent with whatever data holds at that point.
                                            AppLogger.wtfException("Procedure_ServiceAccountManagement.createAccountOnServer: JSON error when writing JSON request.", e);
                                        }
                                        // The listener is set before sendAsync so the asynchronous
                                        // response has somewhere to go.
                                        nhr.listener = networkResultObserver;
                                        nhr.sendAsync(s5, null, data.toString());
                                    }
                                    return;
                                }
                                // Advances by charCount so a surrogate pair counts as one code
                                // point.
                                j += Character.charCount(p);
                            }
                            msgValidate = Message2.newError();
                            msgValidate.setText(activity.getString(R.string.txt_servicesAccountPasswdRepeatError));	
                        }
                    }
                    // Reached only for email, mismatch or no-content errors, and reports them
                    // through the consumer that closes the progress dialog.
                    accountCreateResultConsumer.accept(msgValidate);
                }
                break;
            default:
                ServiceAccountCreateOrLoginActivity.closeButtonClicked(activity, v);
        }
    }

}
