/*
 * Holds the settings of one PDF output target, read from and written to a JSON string, and fills
 * missing subject, mail text, file name and phone from the object being printed. buildDocument
 * looks in the print data for a receipt, a closing run, a report and a notification, in that
 * order, and uses the first one present; besides returning id, title and type it mutates this
 * config's fields, so the getters return different values after it runs. The getters then strip or
 * convert line breaks for use as file name, subject or body.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.customer.Customer;
import app.files2.FileHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log.Notification2;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.report.timerecords.ReportDefinition;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import time.DateTime;
import app.ui.helpers.AppUtils;
import app.group.User;
import logging.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfPrinterConfig {
    /**
     * Every field starts as an empty string, which buildDocument treats like null: as a request to
     * fill in a default.
     */
    public String type = "";
    public String recipient = "";
    public String phone = "";
    public String directory = "";
    public String subject = "";
    public String text = "";
    public String filename = "";

    /**
     * A malformed string already throws in the JSONObject constructor, so every field then keeps
     * its empty default and only the error is logged; "file" is the default passed for type.
     */
    public static PdfPrinterConfig fromJson(String jsonStr) {
        PdfPrinterConfig cfg = new PdfPrinterConfig();
        try {

            JSONObject json = new JSONObject(jsonStr);
            cfg.type = AppUtils.getStringOrDefault(json, "type", "file");

            // The recipient lives under the key "to", the same key toJson writes.
            cfg.recipient = AppUtils.getStringOrDefault(json,"to", "");
            cfg.phone = AppUtils.getStringOrDefault(json, "phone", "");
            cfg.directory = AppUtils.getStringOrDefault(json,"directory", "");
            cfg.filename = AppUtils.getStringOrDefault(json, "filename", "");
            cfg.subject = AppUtils.getStringOrDefault(json, "subject", "");
            cfg.text = AppUtils.getStringOrDefault(json, "text", "");

        } catch (JSONException e) {
            AppLogger.wtfException("PrinterDriverPDF.Config.createFromJSON: error parsing JSON string.", e);
        }
        return cfg;
    }

    /**
     * Writes the same seven keys fromJson reads, so a config survives a round trip through the
     * stored string.
     */
    public final String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("to", recipient);
            json.put("phone", phone);
            json.put("directory", directory);
            json.put("filename", filename);
            json.put("subject", subject);
            json.put("text", text);
        } catch (JSONException e) {
            AppLogger.wtfException("PrinterDriverPDF.Config.createFromJSON: error creating JSON string.", e);
        }
        return json.toString();
    }

    public final PdfDocumentInfo buildDocument(ByteArrayMap otherPrintData) {
        Receipt receipt = null;
        DaldaFen daldaFen = null;
        ReportDefinition report = null;
        Notification2 notification = null;

        // With null print data all four lookups are skipped and the final branch builds a
        // timestamp-only document.
        if(otherPrintData != null) {
            receipt = (Receipt)otherPrintData.get(PrintDataKey.OBJECT_RECEIPT);
            daldaFen = (DaldaFen)otherPrintData.get(PrintDataKey.OBJECT_CLOSING_RUN);
            report = (ReportDefinition)otherPrintData.get(PrintDataKey.OBJECT_REPORT);
            notification = (Notification2) otherPrintData.get(PrintDataKey.OBJECT_NOTIFICATION);
        }

        // Receipt branch: the title is the receipt label plus number, and subject, text and
        // filename are each filled only when null or empty, so configured values win.
        if(receipt != null) {
            PdfDocumentInfo document = new PdfDocumentInfo(receipt.receiptId, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber(), EntityType.RECEIPT);

            if (subject == null || subject.length() == 0)
                subject = DbUtility.resolveResourceString(DbUtility.resources,R.string.txt_subject_receipt);
            if (text == null || text.length() == 0)
                text = DbUtility.resolveResourceString(DbUtility.resources,R.string.txt_mail_text_receipt);
            // Default name joins receipt label, number, the dated label and the receipt time in
            // fileDateTime format; sanitizing happens before ".pdf" is appended.
            if (filename == null || filename.length() == 0)
                filename = FileHelper.sanitizeFileName(new StringBuilder()
                        .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_receipt))
                        .append(" ")
                        .append(receipt.getReceiptNumber())
                        .append(" ")
                        .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_dated))
                        .append(" ")
                        .append(receipt.receiptDateTime.format(Utility.fileDateTime))
                        .toString()
                ) + ".pdf";
            long customerId = receipt.customerId;
            // -1 means the receipt has no customer, and phone keeps its configured value.
            if (customerId != -1) {
                // first non-blank of mobile, office and private phone number
                String recipient = Customer.getById(customerId).phoneMobile;
                if (recipient == null || recipient.trim().length() == 0) {
                    recipient = Customer.getById(receipt.customerId).phoneOffice;
                }
                if (recipient == null || recipient.trim().length() == 0) {
                    recipient = Customer.getById(receipt.customerId).phonePrivate;
                }
                // Unlike the mail fields, phone is overwritten by the customer's number even when
                // configured, as long as the last candidate is non-null, blank or not.
                if (recipient != null)
                    phone = recipient;
            }
            return document;
        } else if(daldaFen != null) {
            // Closing-run branch: one name is built and reused as the default subject, text and
            // file name.
            long simulationUserId = daldaFen.filterUserId;

            PdfDocumentInfo document = new PdfDocumentInfo(daldaFen.id, DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_closing) + " " + daldaFen.number, EntityType.DALDAFEN);
            String currentTimestampAsFileName;
            // A numbered closing uses its number; without one the name depends on filterUserId and
            // then on the collection flag.
            if(daldaFen.number.length() > 0) {
                currentTimestampAsFileName = new StringBuilder()
                        .append(daldaFen.getCashboxName())
                        .append(" ")
                        .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_closing))
                        .append(" ")
                        .append(daldaFen.number)
                        .append(" ")
                        .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_dated))
                        .append(" ")
                        .append(daldaFen.currentDay.format(Utility.fileDateTime))
                        .toString();
            } else {
                // The per-user variant formats the day with fileDateMinutes, the other three with
                // fileDateTime.
                if (simulationUserId != -1) {
                    currentTimestampAsFileName = new StringBuilder()
                            .append(daldaFen.getCashboxName())
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_closingSimUser))
                            .append(" ")
                            .append(User.findById(simulationUserId).getName())
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_dated))
                            .append(" ")
                            .append(daldaFen.currentDay.format(Utility.fileDateMinutes))
                            .toString();
                } else if (daldaFen.collection) {
                    currentTimestampAsFileName = new StringBuilder()
                            .append(daldaFen.getCashboxName())
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_closingCollection))
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_dated))
                            .append(" ")
                            .append(daldaFen.currentDay.format(Utility.fileDateTime))
                            .toString();
                } else {
                    currentTimestampAsFileName = new StringBuilder()
                            .append(daldaFen.getCashboxName())
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_closingSim))
                            .append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_dated))
                            .append(" ")
                            .append(daldaFen.currentDay.format(Utility.fileDateTime))
                            .toString();
                }
            }
            // Subject and text default to the bare name, while the file name also gets sanitized
            // and ".pdf" appended.
            if (subject == null || subject.length() == 0)
                subject = currentTimestampAsFileName;
            if (text == null || text.length() == 0)
                text = currentTimestampAsFileName;
            if (filename == null || filename.length() == 0) {
                filename = FileHelper.sanitizeFileName(currentTimestampAsFileName) + ".pdf";
            }
            return document;
        } else if(report != null) {
            // Report branch: the document has id -1, no title and type NONE; only the mail fields
            // get defaults from the report's resource ids.
            PdfDocumentInfo document = new PdfDocumentInfo(-1, "", EntityType.NONE);
            if(subject == null || subject.isEmpty())
                subject = DbUtility.resolveResourceString(DbUtility.resources, report.getSubjectResId());
            if (text == null || text.isEmpty())
                text = DbUtility.resolveResourceString(DbUtility.resources, report.getMailTextResId());

            if (filename == null || filename.isEmpty()) {
                StringBuilder b = new StringBuilder();
                StringBuilder timestampString = new StringBuilder()
                            .append(DbUtility.resolveResourceString(DbUtility.resources, report.getFileNameResId()))
                            .append(" ");
                // The helper receives the builder holding the file-name label and a space, and its
                // returned string, with the cashbox-name setting, is the prefix for the name.
                String prefix = ExceptionLogger.appendSettingValueWithSeparator(SettingKey.CASHBOX_NAME, timestampString, " ");

                String name;
                // Period-based reports end the name with the period text, others with the current
                // time in fileDateMinutes format.
                if(report.isPeriodBased()) {
                    name = new StringBuilder(prefix).append(report.period.getPeriodText()).toString();
                } else {
                    name = new StringBuilder(prefix).append(SystemClock2.getCurrentTime().format(Utility.fileDateMinutes)).toString();
                }
                b.append(FileHelper.sanitizeFileName(name)).append(".pdf");
                filename = b.toString();
            }
            return document;
        } else if(notification != null) {
            // Notification branch: like the report branch it has no id or title, and its default
            // file extension is ".txt" rather than ".pdf".
            PdfDocumentInfo document = new PdfDocumentInfo(-1, "", EntityType.NONE);

            StringBuilder timestampString = new StringBuilder();
            // Here the setting helper writes into the empty builder first, so the cashbox part
            // precedes the notifications label and the current time.
            ExceptionLogger.appendSettingWithSeparator(SettingKey.CASHBOX_NAME, timestampString, " ");
            timestampString
                    .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_notifications))
                    .append(" ")
                .append(new DateTime().format(Utility.fileDateTime));

            if (subject == null || subject.isEmpty())
                subject = timestampString.toString();
            // The body defaults to the notification's own text, not to the timestamp line.
            if (text == null || text.isEmpty())
                text = notification.buildText(DbUtility.appContext);
            if (filename == null || filename.isEmpty()) {
                filename = FileHelper.sanitizeFileName(timestampString.toString()) + ".txt";
            }
            return document;
        } else {
            // Fallback when nothing recognised is present: filename is set first from the current
            // time, then copied into an empty subject and text, so all three can end up equal.
            PdfDocumentInfo document = new PdfDocumentInfo(-1, "", EntityType.NONE);
            if (filename == null || filename.length() == 0)
                filename = FileHelper.sanitizeFileName(SystemClock2.getCurrentTime().format(Utility.fileDateTime)) + ".pdf";
            if (subject == null || subject.length() == 0)
                subject = filename;
            if (text == null || text.length() == 0)
                text = filename;
            return document;
        }
    }


    /**
     * Newlines and "<br>" are removed entirely; a null field yields an empty string.
     */
    public final String getFilename() {
        return filename != null ? filename.replace("\n", "").replace("<br>", "") : "" ;
    }
    public final String getSubject() {
        return subject != null ? subject.replace("\n", "").replace("<br>", "") : "" ;
    }
    /**
     * Unlike the other getters, text keeps its line breaks: each "<br>" becomes a newline.
     */
    public final String getText() {
        return text != null ? text.replace("<br>", "\n") : "" ;
    }
}
