/*
 * Sends the cashbox's Austrian smart-card setup details by email once a dialog closes with result
 * 3, using the dialog's input text as the recipient. The address is checked first, and an invalid
 * one only shows a toast. Otherwise the mail body is read from settings and from the card's
 * provider and certificate: cashbox name and ID, certificate serial and validity, the base64 AES
 * key and its checksum. The body is then passed to the server mail call, and its outcome is shown
 * as a toast.
 */
package app.austria;

import android.content.Context;
import android.content.DialogInterface;

import com.brideto.cashbox.view.basicsettings.austria.BasicSettingsAustriaActivity;
import com.brideto.devicedriverlib.smartcards.SmartCardAccess;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;

import app.model.tse.AlertDialog;

import java.security.cert.X509Certificate;

import app.settings3.SettingKey;

import app.network.CommonUtils;

import app.ui.helpers.AppUtils;

import time.DateTime;

/**
 * Holds the objects captured when the dialog was set up, so the mail can be built after the dialog
 * is gone.
 */
public final class AustriaCertificateDismissListener implements DialogInterface.OnDismissListener {
    public final BasicSettingsAustriaActivity activity;
    public final AlertDialog cardSession;
    public final SmartCardAccess smartCard;
    public final X509Certificate certificate;

    public AustriaCertificateDismissListener(BasicSettingsAustriaActivity activity, AlertDialog cardSession, SmartCardAccess smartCard, X509Certificate certificate) {
        this.activity = activity;
        this.cardSession = cardSession;
        this.smartCard = smartCard;
        this.certificate = certificate;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Any other result value ends the dismissal without validating or sending anything.
        if (this.cardSession.result == 3) {
            Context context = this.activity;
            Message2 validateEmailAddress = CommonUtils.validateEmailAddress(context, this.cardSession.getInputText());
            // An invalid address shows its error toast and returns before any settings are read or
            // any request is made.
            if (validateEmailAddress.isError()) {
                AppUtils.showMessageToast(context, validateEmailAddress, 0);
                return;
            }
            // The body is plain text with one "label: value" line per item, built by string
            // appending in a fixed order.
            String str = "" + context.getString(R.string.lbl_cashboxName) + ": " + SettingKey.CASHBOX_NAME.getString() + "\n";
            String str2 = str + context.getString(R.string.lbl_cashboxID) + ": " + SettingKey.CASHBOX_ID.getLong() + "\n";
            String str3 = (str2 + context.getString(R.string.lbl_smartcardCertificateProvider) + ": " + this.smartCard.getProviderName() + "\n") + context.getString(R.string.lbl_smartcardCertificateSerialNumber) + ": " + this.certificate.getSerialNumber() + "\n";
            // Both validity bounds come from the certificate's notBefore and notAfter and are
            // formatted with Utility.dotDate as "start - end".
            String str4 = (str3 + context.getString(R.string.lbl_valid) + ": " + new DateTime(this.certificate.getNotBefore()).format(Utility.dotDate) + " - " + new DateTime(this.certificate.getNotAfter()).format(Utility.dotDate) + "\n") + context.getString(R.string.lbl_encryptionKey) + ": " + SettingKey.SECRET_AES_KEY_BASE64.getString() + "\n";
            // The checksum is computed from the same base64 key string printed on the line above,
            // so the two always describe the same key.
            String str5 = str4 + context.getString(R.string.lbl_encryptionKeyChecksum) + ": " + BasicSettingsAustriaActivity.calculateChecksum(SettingKey.SECRET_AES_KEY_BASE64.getString()) + "\n";
            // The recipient is the dialog's input text, and the subject joins the country-specific
            // settings label, the cashbox label and the cashbox name.
            Message2 sendMailViaServer = CommonUtils.sendMailViaServer(context, SettingKey.SERVICE_SERVER_BASEURL.getString(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getString(), SettingKey.SERVICE_ACCOUNT_NAME.getString(), SettingKey.SERVICE_ACCOUNT_PASSWD.getString(), SettingKey.APP_UUID.getString(), null, this.cardSession.getInputText().toString(), null, context.getString(R.string.lbl_countrySpecificSettings) + " " + context.getString(R.string.lbl_cashbox) + " " + SettingKey.CASHBOX_NAME.getString(), str5, null, null);
            // A toast also appears for a successful result whose text is not empty, not only for
            // warnings or errors.
            if (sendMailViaServer.isWarningOrError() || sendMailViaServer.text.length() > 0) {
                AppUtils.showMessageToast(context, sendMailViaServer, 0);
            }
        }
    }
}
