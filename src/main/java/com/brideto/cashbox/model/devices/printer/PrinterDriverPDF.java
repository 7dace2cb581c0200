/*
 * Renders a print form as a PDF and delivers it in one of four ways that the device configuration
 * picks: share through another app, save to a directory, mail to a fixed address, or mail to the
 * receipt's customer. writeData drives the whole job. It checks the form and the license, parses
 * the configuration from the device address, and expands the subject, text and filename templates.
 * It then rewrites size tags, lays out columns for the paper width, renders the pages and
 * dispatches to a delivery method. Each delivery method stores its outcome in the inherited
 * deviceStatus field, which is also read back by saveToLocalFileSystem.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.net.Uri;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import text.util.StringUtils;
import app.async.SystemClock2;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.helper.DbUtility;
import app.customer.Customer;
import format.ColumnFormatter;
import app.log.AppLogger;
import app.network.CommonUtils;
import app.network.StringPair;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import app.files.LabelSet;
import app.files.PdfFileHelper;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.receipt.Receipt;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;

public class PrinterDriverPDF extends DeviceDriver implements PrinterDevice {

    private static final String FILE_NAME_SUFFIX_PDF = ".pdf";
    /**
     * Expands placeholders in the configured subject, text and filename templates against the
     * print data; writeData's parameter of the same name shadows it, hence the explicit this.
     */
    private final PrintForm_Multipurpose printForm = new PrintForm_Multipurpose();
    /**
     * Passed to a new PdfFileHelper on every writeData call; stays false unless
     * setUseEmbeddedFonts is called.
     */
    private boolean useEmbeddedFonts = false;

    /**
     * The device address holds the JSON configuration that writeData parses into a
     * PdfPrinterConfig on each call.
     */
    public PrinterDriverPDF(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * There is no cash drawer behind this driver, so it always reports closed.
     */
    @Override
    public boolean isDrawerOpen(PrinterConnection connection) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection connection) {
        // do nothing
    }

    @Override
    public void checkDeviceStatus(PrinterConnection connection) {
        // do nothing
    }

    @Override
    public void disconnect() {
        // do nothing
    }

    /**
     * Replaces each mixed width/height size tag with a uniform size plus bold, e.g.
     * "<size21>Total</size21>" becomes "<size11><bold>Total</bold></size11>". None of the produced
     * tags is itself an input of a later replace, so the chain never rewrites its own output.
     */
    public static String replaceUnsupportedTags(String source) {
        return source.replace("<size21>", "<size11><bold>").replace("</size21>", "</bold></size11>")
                .replace("<size31>", "<size11><bold>").replace("</size31>", "</bold></size11>")
                .replace("<size32>", "<size22><bold>").replace("</size32>", "</bold></size22>")
                .replace("<size23>", "<size33><bold>").replace("</size23>", "</bold></size33>")

                .replace("<size13>", "<size33><bold>").replace("</size13>", "</bold></size33>")
                .replace("<size12>", "<size22><bold>").replace("</size12>", "</bold></size22>");

    }

    /**
     * Sends the in-memory PDF bytes as one named attachment through the service server, using
     * account and sender values from the settings. Returns the server call's message, or an error
     * message if anything throws.
     */
    private static Message2 sendMail(ByteArrayOutputStream stream, PdfPrinterConfig data) {
        Message2 status = new Message2();
        try {
            final Context context = DbUtility.requireContext();
            ArrayList<StringPair> attachments = new ArrayList<>();
            final StringPair attachmentFile = new StringPair();
            attachmentFile.first = data.getFilename();
            // The attachment content is the raw PDF byte array passed through
            // Utility.decompressString with false.
            attachmentFile.second = Utility.decompressString(stream.toByteArray(), false);
            attachments.add(attachmentFile);

            String mailBody = data.getSubject();
            // Limits the subject to 100 characters, e.g. a 150-character subject becomes its first
            // 100 characters, trimmed, followed by "..." (at most 103 characters).
            if (mailBody.length() > 100) {
                mailBody = mailBody.substring(0, 100).trim() + "...";
            }
            return CommonUtils.sendMailViaServer(context,
                    SettingKey.SERVICE_SERVER_BASEURL.getValue(),
                    SettingKey.TRUSTED_SERVER_CERTIFICATES.getValue(),
                    SettingKey.SERVICE_ACCOUNT_NAME.getValue(),
                    SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(),
                    SettingKey.APP_UUID.getValue(),
                    SettingKey.EMAIL_SENDER_ADDRESS.getValue(),
                    data.recipient, null, mailBody, data.getText(), "", attachments
            );
        } catch (Exception e) {
            AppLogger.warnException("PrinterDriverPDF.sendMail: could not send email.", e);
            status.setError();
        }
        return status;

    }

    /**
     * Hands the file to an external app through a share URI together with the recipient, phone,
     * subject and text. Only the file name is given to ShareFileProvider; sharePdf passes the file
     * it has just saved with saveInCache.
     */
    private static Message2 sendMailWithApp(File file, PdfPrinterConfig data) {

        Message2 status = new Message2();

        Context context = DbUtility.appContext;

        try {
            ArrayList<Uri> attachments = new ArrayList<>();
            Uri uri = ShareFileProvider.buildShareUri(context, file.getName());
            attachments.add(uri);
            return CommonUtils.shareContent(DbUtility.requireContext(), data.recipient, data.phone, data.getSubject(), data.getText(), attachments);

        } catch (Exception e) {
            AppLogger.warnException("PrinterDriverPDF.sendMailWithApp: could not send email.", e);
            status.setError();
        }
        return status;

    }

    /**
     * Builds the four PDF metadata labels: cashbox name, app name, file name and subject. All four
     * start empty, so if a lookup throws the caller still gets a non-null set, with whatever
     * labels were set before the failure.
     */
    public static LabelSet setupPdfMetadata(PdfPrinterConfig firstPage) {
        LabelSet labelSet = new LabelSet();
        labelSet.firstText = "";
        labelSet.secondText = "";
        labelSet.thirdText = "";
        labelSet.fourthText = "";

        try {
            Utility.formatDateTimeOrNull(
                    SystemClock2.getCurrentTime(),
                    Utility.dotDateTimeMinutes,
                    false
            );

            labelSet.firstText = SettingKey.CASHBOX_NAME.getValue();
            labelSet.secondText = DbUtility.resolveResourceString(DbUtility.resources, BrandConfig.APP_NAME_RES) + ((BrandConfig.COPYRIGHT_RES != 0) ? " - " + DbUtility.resolveResourceString(DbUtility.resources, BrandConfig.COPYRIGHT_RES) : "");
            labelSet.thirdText = firstPage.getFilename();
            labelSet.fourthText = firstPage.getSubject();
            return labelSet;
        } catch (Exception e) {
            AppLogger.wtfException("PrinterDriverPDF.setupPdfMetadata: error setting metadata.", e);
        }

        return labelSet;
    }

    /**
     * Caches the rendered PDF under the configured file name and replaces deviceStatus with the
     * sharing result.
     */
    private void sharePdf(PdfPrinterConfig config, PdfFileHelper helper) {
        String filepath = config.getFilename();
        File shareFile = helper.saveInCache(filepath);
        this.deviceStatus = sendMailWithApp(shareFile, config);
    }

    /**
     * A public hook called after rendering and before delivery; this class attaches nothing.
     */
    public void addAttachmentToFile(PDDocument page, ByteArrayMap printData) {
        // nothing is attached to the PDF document
    }

    /**
     * Writes the PDF to directory + separator + file name, e.g. "docs" and "r.pdf" give
     * "docs/r.pdf" on Android.
     */
    public void saveToLocalFileSystem(PdfPrinterConfig options, PdfFileHelper helper) {

        String filepath = options.directory + File.separatorChar + options.getFilename();
        helper.save(filepath);

        // An existing error is kept: the saved message is put in front of the previous text.
        // Otherwise the status becomes info with just the saved message, whose "$1" is replaced by
        // the path.
        if (this.deviceStatus.isError()) {
            final String fileSaveSuccessMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_fileSavedSuccess);
            final String newText = fileSaveSuccessMessage.replace("$1", filepath);
            this.deviceStatus.setText(newText + "\n" + this.deviceStatus.text);
        } else {
            this.deviceStatus.setInfo();
            final String fileSaveSuccessMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_fileSavedSuccess);
            final String newText = fileSaveSuccessMessage.replace("$1", filepath);
            this.deviceStatus.setText(newText);
        }

    }

    /**
     * Validates the configured recipient first. On an invalid address, the validation message
     * becomes deviceStatus and no PDF bytes are written. Otherwise the PDF is saved into memory
     * and mailed.
     */
    public void sendFixedMail(PdfPrinterConfig options, PdfFileHelper helper) {
        try {
            final Context context = DbUtility.requireContext();
            Message2 status = CommonUtils.validateEmailAddress(context, options.recipient);

            if (status.isError()) {
                this.deviceStatus = status;
                return;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            helper.save(outputStream);
            this.deviceStatus = sendMail(outputStream, options);
        } catch (Exception e) {
            AppLogger.wtfException("PrinterDriverPDF.sendFixedMail: Could not send email, address format is incorrect. Please check the mail address.", e);
            this.deviceStatus.setError();
            // Marks the current status as an error and hands the exception and that status to
            // StringUtils.logWithStatus.
            StringUtils.logWithStatus(e, new StringBuilder(), " ", this.deviceStatus);
        }

    }

    /**
     * Mails the PDF to the customer of the receipt in the print data. Without a receipt,
     * deviceStatus is left untouched.
     */
    public void sendToKnownCustomer(ByteArrayMap printData, PdfPrinterConfig config, PdfFileHelper helper) {
        Receipt receipt = (Receipt) printData.get(PrintDataKey.OBJECT_RECEIPT);
        if (receipt != null) {
            Customer customer = Customer.getById(receipt.customerId);
            // A customer id of -1 or a blank email leads to the same warning as an invalid
            // address. The name shown prefixes the customer number and a space when present, e.g.
            // "1042 " followed by the display name.
            if (customer.customerId != -1 && customer.email.trim().length() > 0) {
                Message2 status = CommonUtils.validateEmailAddress(DbUtility.requireContext(), customer.email);
                if (status.isError()) {
                    status = Message2.newWarning();
                    String customerName = ((customer.customerNumber.length() > 0) ? (customer.customerNumber + " ") : "") + customer.getDisplayName();
                    status.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailCustomerNoAddress).replace("$1", customerName));
                    this.deviceStatus = status;
                } else {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    helper.save(outputStream);
                    // Overwrites the configured recipient, so writeData's protocol entry names the
                    // customer's address.
                    config.recipient = customer.email;
                    this.deviceStatus = sendMail(outputStream, config);
                    // Fills in a "sent" text only when the server returned an empty message.
                    if (deviceStatus.text.length() == 0) {
                        deviceStatus.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent).replace("$1", config.recipient));
                    }
                }
            } else {
                this.deviceStatus = Message2.newWarning();
                this.deviceStatus.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailCustomerNoAddress).replace("$1", ((customer.customerNumber.length() > 0) ? (customer.customerNumber + " ") : "") + customer.getDisplayName()));
            }
        }
    }

    /**
     * Takes effect on the next writeData call, which creates a fresh PdfFileHelper.
     */
    public void setUseEmbeddedFonts(boolean useEmbeddedFonts) {
        this.useEmbeddedFonts = useEmbeddedFonts;
    }

    @Override
    public void writeData(PrinterConnection connection, ByteArrayMap data, String printForm, boolean isOpeningBong) {

        // output is only produced if the print form contains anything besides whitespace
        for (int offset = 0, cp, count; offset < printForm.length(); offset += count) {
            // Scans code points until the first non-whitespace one. An empty or all-whitespace
            // form produces nothing and leaves deviceStatus unchanged.
            cp = printForm.codePointAt(offset);
            count = Character.charCount(cp);
            if (!Character.isWhitespace(cp)) {

                PrinterDriverType type = PrinterDriverType.NONE;
                int tier = LicenseManager.getLicensedCount();
                // Output requires a licensed count of 2 or 3 and a license version of at least
                // 3.4; otherwise the loop ends without output.
                if ((tier == 3 || tier == 2) && (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))) {
                    this.deviceStatus = Message2.newInfo();
                } else {
                    break;
                }

                // The configuration is parsed anew on each call, so expanding its templates below
                // changes only this job's copy.
                PdfPrinterConfig config = PdfPrinterConfig.fromJson(getDeviceAddress());
                // A null map is replaced by an empty one so buildDocument and the template
                // expansion always get a map.
                if (data == null) {
                    data = new ByteArrayMap();
                }
                PdfDocumentInfo dataInfo = config.buildDocument(data);
                String printJobName = dataInfo.title;
                long dataId = dataInfo.objectId;
                EntityType entityType = dataInfo.type;

                // The connection must be a Printer2; this cast sits outside the try, so any other
                // type throws out of writeData.
                config.subject = this.printForm.print((Printer2) connection, data, config.subject);
                config.text = this.printForm.print((Printer2) connection, data, config.text);
                config.filename = this.printForm.print((Printer2) connection, data, config.filename);
                // Sanitizing runs after expansion, so values inserted from the print data pass
                // through it too.
                config.filename = FileHelper.sanitizeFileName(config.filename);

                // The subject is a single line, so "<br>" is dropped there, while in the message
                // text it becomes a newline.
                config.subject = config.subject.replace("<br>", "");
                config.text = config.text.replace("<br>", "\n");
                String text = "";

                try {
                    text = replaceUnsupportedTags(printForm);
                    text = ColumnFormatter.format(((Printer2) connection).paperWidth, text);

                    PdfFileHelper helper = new PdfFileHelper(DbUtility.appContext, this.useEmbeddedFonts);
                    // A footer template with the "$CurrPageNumber$" and "$TotalPageNumber$" tokens
                    // plus the file name, passed to writePdf.
                    String pageInfo =
                            DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_page)
                                    + " $CurrPageNumber$ "
                                    + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_of)
                                    + " $TotalPageNumber$    "
                                    + config.getFilename()
                            ;

                    PDDocument page = helper.writePdf(setupPdfMetadata(config), text, pageInfo, ((Printer2) connection).paperWidth);

                    addAttachmentToFile(page, data);

                    // Any other type value delivers nothing and writes no protocol entry; the
                    // helper is still closed below.
                    switch (config.type) {
                        case "share":
                            sharePdf(config, helper);
                            ProtocolEntry.log(dataId, printJobName, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_shared).replace("$1", config.getFilename()), entityType);
                            break;
                        case "file":
                            saveToLocalFileSystem(config, helper);
                            String filePath = config.directory + File.separator + config.getFilename();
                            ProtocolEntry.log(dataId, printJobName, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_fileSavedSuccess).replace("$1", filePath), entityType);
                            break;
                        case "fixEmail":
                            sendFixedMail(config, helper);
                            ProtocolEntry.log(dataId, printJobName, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent).replace("$1", config.recipient), entityType);
                            break;
                        case "customerEmail":
                            sendToKnownCustomer(data, config, helper);
                            ProtocolEntry.log(dataId, printJobName, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent).replace("$1", config.recipient), entityType);
                            break;
                    }

                    // Runs only after delivery, because each delivery path reads the rendered
                    // document through the helper.
                    helper.close2();

                } catch (Exception e) {
                    AppLogger.wtfException("PrinterDriverPDF.writeData: error writing print data.", e);
                }
                // Ends the scan after the first non-whitespace character, so at most one document
                // is produced per call.
                break;
            }
        }
    }

    /**
     * This driver has nothing to read back.
     */
    @Override
    public ByteArrayOutputStream readData(int timeoutSec) {
        return null;
    }

}
