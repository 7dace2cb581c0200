/*
 * Writes the transactions.csv table of a DSFinV-K export: one header row per receipt, with cashbox
 * and closing data, receipt number and type, start and end times, operator, gross turnover,
 * customer details and a cleaned-up note. open creates the file and header, write is called once
 * per receipt, and finish closes the writer and returns the file. The four public fields carry the
 * state between these calls. The receipt start time comes from the creation time when there is
 * one; otherwise it is derived from the duration between the fiscal start and finish timestamps.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.database.DBManager;
import app.db.CommonUtils;
import app.group.User;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;
import time.Clock;
import time.DateTime;
import time.Timestamps;
import time.DateTimeValue;

public final class TransactionsExport implements ExportWriter {
    /**
     * Formatter for Z_ERSTELLUNG, BON_START and BON_ENDE.
     */
    public static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    public File file;

    public CsvWriter csvWriter;
    public String[] headers;
    public HashMap rowValues;

    @Override
    public final File finish() {
        try {
            // Closes only a writer that open created; on a close error the failure is logged and
            // null is returned.
            if (csvWriter != null) {
                csvWriter.close();
            }
            return file;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_Bonkopf_Transactions.closeFile: failed with "), " ",
                    "Speedy");
            return null;
        }
    }

    @Override
    public final Message2 open(final File folder) {
        try {
            // create CSV
            file = new File(folder.getAbsolutePath() + File.separator + "transactions.csv");
            CsvFormat format = new CsvFormat(59, "\r\n");
            // Passing false truncates any transactions.csv already in the folder.
            OutputStream outStream = new FileOutputStream(file, false);
            // Encoded as ISO-8859-1; customer names or notes with characters outside that set lose
            // them to replacement.
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "ISO-8859-1");
            csvWriter = new CsvWriter(outStreamWriter, format.build());
            List headerList = new ArrayList();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("BON_ID");
            headerList.add("BON_NR");
            headerList.add("BON_TYP");
            headerList.add("BON_NAME");
            headerList.add("TERMINAL_ID");
            headerList.add("BON_STORNO");
            headerList.add("BON_START");
            headerList.add("BON_ENDE");
            headerList.add("BEDIENER_ID");
            headerList.add("BEDIENER_NAME");
            headerList.add("UMS_BRUTTO");
            headerList.add("KUNDE_NAME");
            headerList.add("KUNDE_ID");
            headerList.add("KUNDE_TYP");
            headerList.add("KUNDE_STRASSE");
            headerList.add("KUNDE_PLZ");
            headerList.add("KUNDE_ORT");
            headerList.add("KUNDE_LAND");
            headerList.add("KUNDE_USTID");
            headerList.add("BON_NOTIZ");
            headers = (String[]) headerList.toArray(new String[0]);
            csvWriter.writeHeader(headers);
            // Assigned last, so a failed first open leaves it null and write refuses to run.
            rowValues = new HashMap();
            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_Bonkopf_Transactions.createFile: failed with "), " ",
                    "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("transactions.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(final DaldaFen daldaFen, final Receipt receipt, JSONObject externalReceipt,
                          final JSONObject fiscalReceipt) {
        // Guards against write before a successful open.
        if (file == null || csvWriter == null || rowValues == null || headers == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy",
                        "DSFinVKExport_File_Bonkopf_Transactions.write: some things are null!");
        }
        // write next receipt out to file
        try {
            // Cleared so that no value from the previous receipt's row is carried over.
            rowValues.clear();
            // prepare values
            DateTime start;
            DateTime end;
            DateTimeValue bonStart;
            // Unlike the line-level files, the cashbox id here comes from daldaFen, not from the
            // receipt; 0 falls back to the configured id.
            rowValues.put("Z_KASSE_ID", daldaFen.cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : daldaFen.cashboxId);
            rowValues.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(daldaFen.currentDay, dateFormat, false));
            rowValues.put("Z_NR", Utility.parseIntOrDefault(daldaFen.number, true, 0));
            rowValues.put("BON_ID", Long.toString(receipt.receiptId));
            // A receipt number that cannot be parsed is exported as 0.
            rowValues.put("BON_NR", Utility.parseIntOrDefault(receipt.getReceiptNumber(), true, 0));
            rowValues.put("BON_TYP", "Beleg");
            rowValues.put("BON_NAME", Receipt.getTypeName(receipt.receiptType));
            rowValues.put("TERMINAL_ID", "");
            rowValues.put("BON_STORNO", "0");
            // Without a creation time, the start is moved back from the receipt time by the length
            // of the fiscal transaction.
            if (receipt.createdDateTime == null) {
                // without a creation time the start is derived from the fiscal start and finish timestamps
                final String startStr = AppUtils.getStringOrDefault(fiscalReceipt, "startTimestamp", "");
                final DateFormatter sdf = Utility.isoDateTimeUtc;
                start = Utility.parseDateTime(startStr, sdf, false);
                final String endStr = AppUtils.getStringOrDefault(fiscalReceipt, "finishTimestamp", "");
                end = Utility.parseDateTime(endStr, sdf, false);
                final long duration;
                // Identical start and end objects, including the case where both are the same
                // reference, short-cut to a zero duration.
                if (start == end) {
                    duration = 0;
                } else {
                    final long startMillis = Timestamps.toMillis(start);
                    final long endMillis = Timestamps.toMillis(end);
                    // Duration in milliseconds, end minus start. Example: start 10:00:00 and
                    // finish 10:00:30 give 30000.
                    duration = DBManager.subtractExact(endMillis, startMillis);
                }
                // The receipt time is shifted by the duration with a factor of -1, so a receipt at
                // 12:00:30 with 30000 ms starts at 12:00:00.
                bonStart = receipt.receiptDateTime.plusDuration(-1, duration);
            } else {
                // With a creation time, the start is that time moved into the default clock's
                // zone.
                bonStart = receipt.createdDateTime.toZone(Clock.getDefault());
            }
            // BON_ENDE is always the receipt time; the parsed fiscal finish only feeds the
            // duration above.
            end = receipt.receiptDateTime;
            rowValues.put("BON_START", bonStart.format(dateFormat));
            rowValues.put("BON_ENDE", Utility.formatDateTimeOrNull(end, dateFormat, false));
            rowValues.put("BEDIENER_ID", Long.toString(receipt.changedUserId));
            // The operator is the user who last changed the receipt, for both the id and the name
            // columns.
            rowValues.put("BEDIENER_NAME", User.findById(receipt.changedUserId).getName());
            // Gross turnover rounded to 2 decimals, unlike the 4 and 5 places used in the position
            // files.
            rowValues.put("UMS_BRUTTO", Utility.formatRounded(receipt.getRoundedDifference(), 2, DsfinvkExport.FORMAT_2DEC));
            final Customer customer = Customer.getById(receipt.customerId);
            rowValues.put("KUNDE_NAME", customer.getName());
            // A customer id of -1 is exported as an empty field.
            rowValues.put("KUNDE_ID",
                    customer.customerId != -1L ? Long.toString(customer.customerId) : "");
            rowValues.put("KUNDE_TYP",
                    CustomerGroup.getById(customer.groupId).getText());
            rowValues.put("KUNDE_STRASSE", customer.address);
            rowValues.put("KUNDE_PLZ", customer.postalCode);
            rowValues.put("KUNDE_ORT", customer.city);
            rowValues.put("KUNDE_LAND", customer.country);
            rowValues.put("KUNDE_USTID", "");
            // Note and remark are joined with a space, so a receipt with both empty still yields a
            // single space.
            String memo = receipt.getMemoText() + " " + receipt.getRemark();
            memo = memo.replace("\n", " "); // disallow newlines
            // Newlines and semicolons are removed so that the note cannot break the row or shift
            // the columns.
            memo = memo.replace(";", ","); // ';' is the column separator
            if (memo.length() > 255) {
                // Capped at 255 characters; a 300-character note keeps its first 255.
                memo = memo.substring(0, 255);
            }
            rowValues.put("BON_NOTIZ", memo);
            // write out
            csvWriter.writeRow(rowValues, headers);
        } catch (Exception e) {
            // The failure is logged and returned as a message, and no row is written for this
            // receipt.
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_Bonkopf_Transactions.write: failed with "), " ",
                    "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("transactions.csv write: "), " ", message);
            return message;
        }
        return Message2.frozenInstance;
    }

}
