/*
 * Turns the receipt in the print data into an XML e-invoice and delivers it the way an output
 * device would. The configured type picks one of four routes: mail to a fixed address, mail to the
 * receipt's customer, write to a directory, or share through another app. writeData reads a JSON
 * config from the device address and fills an empty subject, body text or file name with localized
 * defaults. It then expands those through an e-invoice print form, builds the DOM document and
 * dispatches to one helper. Each helper serializes the DOM with two-space indentation, and most
 * report their outcome by replacing the inherited deviceStatus.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.net.Uri;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.PrintForm_EInvoice;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.brideto.devicedriverlib.printer.PrinterDriverInfo;
import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.network.CommonUtils;
import app.network.StringPair;
import app.customer.Customer;
import app.receipt.Receipt;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.belnovia.BelnoviaXmlGenerator;
import text.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PrinterDriverXRechnung extends DeviceDriver implements PrinterDevice {
    /**
     * Appended only to the default file name built in writeData; a configured file name is used
     * without adding this suffix.
     */
    private static final String FILE_NAME_SUFFIX_XML = ".xml";

    public PrinterDriverXRechnung(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Returns a fixed PrinterDriverInfo whose flags and numbers are passed by position, so each
     * value's meaning follows that constructor's parameter order.
     */
    public static Object getAvailableFeatureHandler() {
        return new PrinterDriverInfo(
                false, false, false, false, false, true, true, false, true,
                false, false, false, false, false,
                false, false,
                2, 2,
                2, 1,
                2, 2,
                2, -1);
    }

    /**
     * Erzeugt aus dem Bon eine XRechnung als XML und versendet, speichert oder teilt sie je nach Konfiguration.
     *
     * @param printerConnection     PrinterConnection
     * @param printData         ByteArrayMap
     * @param printFormName      String
     * @param forceDeviceAddress boolean
     */
    @Override
    public void writeData(PrinterConnection printerConnection, ByteArrayMap printData, String printFormName, boolean forceDeviceAddress) {
        Receipt receipt;
        try {
            // The cast has its own try, so a wrong-typed value under the receipt key ends the call
            // with a warning before any config is read; a null result reaches the else branch
            // below.
            receipt = (Receipt) printData.get(PrintDataKey.OBJECT_RECEIPT);
        } catch (Exception e) {
            AppLogger.warn("PrinterDriverXRechnung.writeData: Failed because no receipt was given.");
            return;
        }
        try {
            if (receipt != null) {
                // The device address holds this driver's JSON configuration, not a network
                // address. Its fields are changed in place below and then read by the delivery
                // helpers.
                PdfPrinterConfig pdfPrinterConfig = PdfPrinterConfig.fromJson(getDeviceAddress());

                // Used only to expand placeholders in subject, text and file name; the XML content
                // comes from the generator further down.
                PrintForm printForm = new PrintForm_EInvoice(PrintFormType.E_INVOICE_DINA4);
                EntityType entityType = EntityType.RECEIPT;
                long entityId = receipt.receiptId;
                String logName = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber();

                // Defaults apply only to null or empty fields, so configured values always win.
                if (pdfPrinterConfig.subject == null || pdfPrinterConfig.subject.isEmpty()) {
                    pdfPrinterConfig.subject = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_subject_receipt);
                }
                if (pdfPrinterConfig.text == null || pdfPrinterConfig.text.isEmpty()) {
                    pdfPrinterConfig.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_mail_text_receipt);
                }
                if (pdfPrinterConfig.filename == null || pdfPrinterConfig.filename.isEmpty()) {
                    // Example default: receipt number 42 gives "XRechnung", the receipt label,
                    // "42", the dated label and the formatted date, sanitized as a whole, with
                    // ".xml" appended after sanitizing.
                    pdfPrinterConfig.filename = FileHelper.sanitizeFileName(
                            "XRechnung " +  (DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)) +
                                    " " + receipt.getReceiptNumber() + " " +
                                    (DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dated)) +
                                    " " + receipt.receiptDateTime.format(Utility.fileDateTime)) + FILE_NAME_SUFFIX_XML;
                }

                // A customerId of -1 means no customer is attached. The phone falls back from
                // mobile to office to private, and each step is taken only when the previous value
                // is null or blank. The last candidate is copied whenever it is non-null, even if
                // blank; only the share route reads it.
                if (receipt.customerId != -1L) {
                    String phone = Customer.getById(receipt.customerId).phoneMobile;
                    if (phone == null || phone.trim().isEmpty()) {
                        phone = Customer.getById(receipt.customerId).phoneOffice;
                    }
                    if (phone == null || phone.trim().isEmpty()) {
                        phone = Customer.getById(receipt.customerId).phonePrivate;
                    }
                    if (phone != null) {
                        pdfPrinterConfig.phone = phone;
                    }
                }

                // Expansion runs after the defaults are set, so placeholders inside default texts
                // are filled as well.
                pdfPrinterConfig.subject = printForm.print((Printer2) printerConnection, printData, pdfPrinterConfig.subject);
                pdfPrinterConfig.text = printForm.print((Printer2) printerConnection, printData, pdfPrinterConfig.text);
                // The expanded file name is sanitized again, so values substituted into a
                // configured name get the same cleanup as the default.
                pdfPrinterConfig.filename = FileHelper.sanitizeFileName(printForm.print((Printer2) printerConnection, printData, pdfPrinterConfig.filename));

                BelnoviaXmlGenerator xmlDocumentBuilder = new BelnoviaXmlGenerator(0);
                Document document = xmlDocumentBuilder.generateDocument(printData);
                // The generator's warnings become the initial status. Helpers that assign
                // deviceStatus replace them, but saveToLocalFileSystem never does, so on the file
                // route they remain.
                deviceStatus = xmlDocumentBuilder.warnings;

                // A type matching no case sends nothing and writes no protocol entry. The helpers
                // catch their own exceptions, so each entry below is written once its helper
                // returns, whatever status it set.
                switch (pdfPrinterConfig.type) {
                    case "fixEmail":
                        sendFixedMail(pdfPrinterConfig, document);
                        ProtocolEntry.log(entityId, logName,
                                (DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent)).replace("$1", pdfPrinterConfig.recipient),
                                entityType);
                        break;
                    case "customerEmail":
                        // The logged recipient is read after sendToKnownCustomer has overwritten
                        // the config's recipient with the customer's address.
                        sendToKnownCustomer(printData, pdfPrinterConfig, document);
                        ProtocolEntry.log(entityId, logName,
                                (DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent)).replace("$1", pdfPrinterConfig.recipient),
                                entityType);
                        break;
                    case "file":
                        saveToLocalFileSystem(pdfPrinterConfig, document);
                        ProtocolEntry.log(entityId, logName,
                                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_fileSavedSuccess).replace("$1",
                                        pdfPrinterConfig.directory + File.separator + pdfPrinterConfig.getFilename()),
                                entityType);
                        break;
                    case "share":
                        shareXml(pdfPrinterConfig, document);
                        ProtocolEntry.log(entityId, logName,
                                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_shared).replace("$1", pdfPrinterConfig.getFilename()),
                                entityType);
                        break;
                }
            } else {
                AppLogger.warn("PrinterDriverXRechnung.writeData: Failed because no receipt was given.");
            }
        } catch(Exception e) {
            // Catches failures from config parsing, template expansion, XML generation and the
            // protocol log alike, so the caller never sees an exception from this method.
            AppLogger.wtfException("PrinterDriverXRechnung.writeData: error writing print data.", e);
        }
    }

    /**
     * Writes the XML into the app cache directory under the config's file name, then passes that
     * name to sendMailWithApp to build a share URI. A failed write is only logged, and sharing is
     * still attempted.
     */
    private void shareXml(PdfPrinterConfig pdfPrinterConfig, Document document) {
        try {
            Context context = DbUtility.requireContext();
            int flags = ShareFileProvider.FLAGS_NONE;
            String docFilePath = context.getCacheDir().getPath() + File.separatorChar + pdfPrinterConfig.filename;

            // try-with-resources closes the stream after the transform, also when the transform
            // throws.
            try (FileOutputStream fs = new FileOutputStream(docFilePath)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // pretty print XML
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // INDENT only turns indentation on; this Apache-style output property sets its
                // width to two spaces.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(new DOMSource(document), new StreamResult(fs));
            }
        } catch (Exception e) {
            AppLogger.wtf("PrinterDriverXRechnung.saveInCache: Error while saving xml to cache directory: " + e.getClass() + " " + e.getMessage());
        }
        deviceStatus = sendMailWithApp(pdfPrinterConfig.filename, pdfPrinterConfig);
    }
    /**
     * Writes the pretty-printed XML to directory plus file name, so the directory must already
     * exist and be writable. Errors are only logged, and deviceStatus is left as writeData set it.
     */
    public void saveToLocalFileSystem (PdfPrinterConfig pdfPrinterConfig, Document document) {
        try {
            String filePath = pdfPrinterConfig.directory + File.separatorChar + pdfPrinterConfig.filename;

            try (FileOutputStream fs = new FileOutputStream(filePath)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // pretty print XML
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(new DOMSource(document), new StreamResult(fs));
            }
        } catch (Exception e) {
            AppLogger.warnException("PrinterDriverXRechung.saveToLocalFileSystem caught exception:", e);
        }
    }

    public void sendFixedMail(PdfPrinterConfig pdfPrinterConfig, Document document) {
        try {
            // The configured recipient is checked first. An invalid address makes the validation
            // message the status, and nothing is serialized or sent.
            Message2 status = CommonUtils.validateEmailAddress(DbUtility.requireContext(), pdfPrinterConfig.recipient);
            if (status.isError()) {
                deviceStatus = status;
            } else {
                // Serializes into memory rather than a file, because sendMail attaches the bytes
                // directly.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // pretty print XML
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(new DOMSource(document), new StreamResult(byteArrayOutputStream));
                deviceStatus = sendMail(byteArrayOutputStream, pdfPrinterConfig);
            }
        } catch (Exception e) {
            // Any exception marks the current status as an error and appends the exception text to
            // it.
            AppLogger.wtfException("PrinterDriverXRechnung.sendFixedMail: Could not send email, address format is incorrect. Please check the mail address.", e);
            deviceStatus.setError();
            StringUtils.appendException(e, new StringBuilder(), " ", deviceStatus);
        }
    }

    /**
     * Re-reads the receipt from the print data and loads its customer.
     */
    public void sendToKnownCustomer(ByteArrayMap printData, PdfPrinterConfig pdfPrinterConfig, Document document) {
        try {
            Receipt receipt = (Receipt) printData.get(PrintDataKey.OBJECT_RECEIPT);
            if (receipt != null) {
                Customer customer = Customer.getById(receipt.customerId);

                // A customer with id -1, a blank email or an address failing validation gets a
                // warning status instead of a mail. In that warning, $1 becomes the customer
                // number plus a space when present, then the display name; number "C12" with name
                // "Shop" gives "C12 Shop".
                if (customer.customerId == -1L || customer.email.trim().isEmpty() ||
                        CommonUtils.validateEmailAddress(DbUtility.requireContext(), customer.email).isError()) {
                    Message2 status = Message2.newWarning();
                    status.setText((DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailCustomerNoAddress)).
                            replace("$1", (customer.customerNumber.isEmpty() ? "" : customer.customerNumber + " ") +
                                    customer.getDisplayName()));
                    deviceStatus = status;
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    // pretty print XML
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                    transformer.transform(new DOMSource(document), new StreamResult(byteArrayOutputStream));
                    // Overwriting the recipient on the shared config makes writeData's protocol
                    // entry name the customer's address.
                    pdfPrinterConfig.recipient = customer.email;
                    deviceStatus = sendMail(byteArrayOutputStream, pdfPrinterConfig);
                    // A result with empty text gets the localized "email sent" message naming the
                    // recipient, so the status always says where the mail went.
                    if (deviceStatus.text.isEmpty()) {
                        deviceStatus.setText((DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSent)).
                                replace("$1", pdfPrinterConfig.recipient));
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warnException("PrinterDriverXRechnung.sendToKnownCustomer: failed with ", e);
        }
    }

    /**
     * Builds a single attachment that pairs the file name with the XML bytes as converted by
     * Utility.decompressString. The mail is sent through the configured service server, using
     * account, certificate, app id and sender settings. Any exception turns the fresh status into
     * an error.
     */
    private static Message2 sendMail(ByteArrayOutputStream byteArrayOutputStream, PdfPrinterConfig pdfPrinterConfig) {
        Message2 status = new Message2();
        try {
            ArrayList<StringPair> attachment = new ArrayList<>();
            StringPair sp = new StringPair();

            sp.first = pdfPrinterConfig.filename;
            sp.second = Utility.decompressString(byteArrayOutputStream.toByteArray(), false);
            attachment.add(sp);
            String subject = pdfPrinterConfig.getSubject();
            // Long subjects are cut: a 130-character subject keeps its first 100 characters,
            // trimmed, plus "...", so the result is at most 103 characters.
            if (subject.length() > 100) {
                subject = subject.substring(0, 100).trim() + "...";
            }

            status = CommonUtils.sendMailViaServer(DbUtility.requireContext(),
                    SettingKey.SERVICE_SERVER_BASEURL.getValue(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getValue(),
                    SettingKey.SERVICE_ACCOUNT_NAME.getValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(),
                    SettingKey.APP_UUID.getValue(), SettingKey.EMAIL_SENDER_ADDRESS.getValue(),
                    pdfPrinterConfig.recipient, null, subject,
                    pdfPrinterConfig.getText(), "", attachment);

        } catch(Exception e) {
            AppLogger.warnException("PrinterDriverXRechnung.sendMail: could not send email.", e);
            status.setError();
        }
        return status;
    }

    /**
     * Builds a share URI for the cached file name and passes recipient, phone, subject and text to
     * the share call; the message it returns becomes the status. The URI uses appContext while the
     * share call uses requireContext.
     */
    private static Message2 sendMailWithApp(String filename, PdfPrinterConfig pdfPrinterConfig) {
        Message2 messageWhenFileShareFailed = new Message2();
        Context context = DbUtility.appContext;

        try {
            ArrayList<Uri> attachments = new ArrayList<>();
            Uri fileUri = ShareFileProvider.buildShareUri(context, filename);
            attachments.add(fileUri);

            messageWhenFileShareFailed = CommonUtils.shareContent(DbUtility.requireContext(), pdfPrinterConfig.recipient,
                    pdfPrinterConfig.phone, pdfPrinterConfig.getSubject(), pdfPrinterConfig.getText(), attachments);

        } catch (Exception e) {
            AppLogger.warnException("PrinterDriverXRechnung.sendMailWithApp: could not send the xml by sharing.", e);
            // Marks the locally created message as an error when the URI or the share call throws,
            // so the caller still receives a status.
            messageWhenFileShareFailed.setError();
        }
        return messageWhenFileShareFailed;
    }

    /**
     * Keine Statusprüfung nötig.
     *
     * @param printerConnection PrinterConnection
     */
    @Override
    public void checkDeviceStatus(PrinterConnection printerConnection) {
    }

    /**
     * Keine Geldlade vorhanden, daher immer geschlossen.
     *
     * @param printerConnection PrinterConnection
     * @return boolean
     */
    @Override
    public boolean isDrawerOpen(PrinterConnection printerConnection) {
        // Always false, since there is no drawer; kickoutDrawer and checkDeviceStatus likewise
        // have no effect.
        return false;
    }

    /**
     * Keine Geldlade vorhanden, daher ohne Wirkung.
     *
     * @param printerConnection PrinterConnection
     */
    @Override
    public void kickoutDrawer(PrinterConnection printerConnection) {
    }
}
