/*
 * Background task that e-mails technical cash register information to the given address. It first
 * validates the address and then obtains the configured TSE driver and reads its info, returning
 * an error message if any of these fails. It then builds an HTML body from resource texts and the
 * activity's operating-site, register and TSE descriptions, renders the register report as a PDF
 * in memory, and sends both through the service server. The result is a Message2 in every case: a
 * stage error, the server's message when it is a warning, an error or carries text, or
 * Message2.frozenInstance otherwise.
 */
package app.pelvotec;

import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.brideto.cashbox.model.devices.tse.TseDriverType;
import com.brideto.cashbox.model.devices.tse.TSEDriver_CloudTSEFiskaly;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import text.util.StringUtils;
import app.async.BaseAsyncTask;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.network.CommonUtils;
import app.network.StringPair;
import app.report2.CashRegisterReportUtils;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

public final class SendDataPerMailTask extends BaseAsyncTask {
    /**
     * The activity supplies the strings, the report text builders and the context used for
     * validation and sending.
     */
    public final BasicSettingsGermanyActivity activity;
    public final String recipientAddress;

    public SendDataPerMailTask(BasicSettingsGermanyActivity activity, String recipientAddress) {
        this.activity = activity;
        this.recipientAddress = recipientAddress;
    }

    @Override
    public final Object doInBackground() {
        Object result;
        try {
            result = this.sendMail();
        } catch (Exception e) {
            // Any exception escaping sendMail is logged and turned into an error message carrying
            // the exception text, so the task returns a Message2 here as well.
            AppLogger.wtfException("BasicSettingsGermanyActivity.SendDataPerMailBackgroundTask: failed.", e);
            Message2 errorMessage = Message2.newError();
            StringUtils.appendExceptionMessage(e, new StringBuilder(), " ", errorMessage);
            result = errorMessage;
        }
        return result;
    }

    public final Message2 sendMail() {
        BasicSettingsGermanyActivity activity = this.activity;
        String recipientAddress = this.recipientAddress;
        Message2 result;
        try {
            int result2 = BasicSettingsGermanyActivity.NO_RESULT;
            // Only an error stops here. A validation warning lets sending go on.
            Message2 emailValidation = CommonUtils.validateEmailAddress(activity, recipientAddress);
            if (emailValidation.isError()) {
                return emailValidation;
            }

            TseDriverApi driver = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
            // The dummy driver means no real TSE driver is configured. Its error is tagged "(1)",
            // unlike the "(2)" used for a failed info request below.
            if (driver instanceof TSEDriver_Dummy) {
                Message2 drivererror = Message2.newError();
                drivererror.setText(activity.getString(R.string.lbl_connection_error) + " (1) " + activity.getString(R.string.txt_tseNoDriver));
                return drivererror;
            } else {
                TseInfo tseInfo = driver.getInfo();
                if (tseInfo.message.isWarningOrError()) {
                    Class driverclass = driver.getClass();
                    TseDriverType driverType = TseDriverType.NONE;
                    // The condition holds only when the driver is the Fiskaly cloud driver and
                    // feature 7 is not licensed. In that case the user sees a licensing error
                    // instead of a connection error.
                    if (!(TSEDriver_CloudTSEFiskaly.class != driverclass || LicenseManager.hasLicensedFeature(7))) {
                        Message2 licenseError = Message2.newError();
                        licenseError.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_feature_Cloudsignature) + " " + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_notLicensed));
                        return licenseError;
                    }

                    Message2 connectionError = Message2.newError();
                    connectionError.setText(activity.getString(R.string.lbl_connection_error) + " (2) " + tseInfo.message.text);
                    return connectionError;
                }
                // The body is HTML, with bold headings and <br> line breaks between the sections.
                StringBuilder mailBuilder = new StringBuilder();
                mailBuilder.append("<b>" + activity.getString(R.string.lbl_cashRegisterReportingMainHeadLine) + "</b>").append("<br><br>");
                mailBuilder.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingDescription1)).append("<br><br>");
                mailBuilder.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingDescription2)).append("<br><br>");
                mailBuilder.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingDescription3)).append("<br><br>");
                mailBuilder.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingDescription4)).append("<br>");
                mailBuilder.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingDescription4Link)).append("<br><br>");
                String cashBoxInfo = activity.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", SettingKey.CASHBOX_NAME.getValue()).replace("$2", Long.toString(SettingKey.CASHBOX_ID.getLongValue()));
                mailBuilder.append("<b>" + cashBoxInfo + "</b>:").append("<br><br>");
                mailBuilder.append(BasicSettingsGermanyActivity.buildOperatingSiteText(activity)).append("<br><br>");
                mailBuilder.append(BasicSettingsGermanyActivity.buildCashRegisterInfoText(activity)).append("<br><br>");
                mailBuilder.append(BasicSettingsGermanyActivity.buildTseInfoText(activity, tseInfo)).append("<br><br>");
                mailBuilder.append("<br><br>");
                mailBuilder.append("<b>" + activity.getString(R.string.lbl_cashRegisterReportingCashRegisterMailDescription) + "</b>");
                // Plain newlines inside the assembled texts become <br>, so multi-line sections
                // such as the TSE info keep their line breaks in the HTML mail.
                String infoLong = mailBuilder.toString().replace("\n", "<br>");
                // The attachment name reuses the heading template. For a cashbox named "Front"
                // with id 12, $1 becomes "Front", $2 becomes "12", and ".pdf" is appended.
                String fileName = activity.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", SettingKey.CASHBOX_NAME.getValue()).replace("$2", Long.toString(SettingKey.CASHBOX_ID.getLongValue()));
                fileName = fileName + ".pdf";
                ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
                // The report is written entirely into memory before it is attached.
                CashRegisterReportUtils.writeRegisterReportPdf( pdfStream);
                ArrayList<StringPair> attachments = new ArrayList<StringPair>();
                StringPair att = new StringPair();
                att.first = fileName;
                // The attachment pair holds the file name and a string made from the PDF bytes by
                // Utility.decompressString.
                att.second = Utility.decompressString(pdfStream.toByteArray(), false);
                attachments.add(att);
                // The server connection uses the stored base URL, trusted certificates, service
                // account and app UUID. The subject is the heading text without the extension, and
                // the HTML body is passed as the last text argument.
                result = CommonUtils.sendMailViaServer(activity, SettingKey.SERVICE_SERVER_BASEURL.getValue(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getValue(), SettingKey.SERVICE_ACCOUNT_NAME.getValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(), SettingKey.APP_UUID.getValue(), null, recipientAddress, null, activity.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", SettingKey.CASHBOX_NAME.getValue()).replace("$2", Long.toString(SettingKey.CASHBOX_ID.getLongValue())), "", infoLong, attachments);
                if (result.isWarningOrError()) {
                    return result;
                }

                // A message with text is passed back even when it is not a warning or error, so
                // the caller can show it.
                if (result.text.length() > 0) {
                    return result;
                }
            }
        } catch (Exception e) {
            AppLogger.wtfException("BasicSettingsGermanyActivity.sendMail: failed.", e);
            Message2 errorMessage = Message2.newError();
            // The error text names the exception class and its message on a line after the
            // sending-error label.
            errorMessage.setText(activity.getString(R.string.lbl_cashRegisterReportingSendingError) + "\n" + e.getClass() + " " + e.getMessage());
            return errorMessage;
        }
        result = Message2.frozenInstance;
        return result;
    }
}
