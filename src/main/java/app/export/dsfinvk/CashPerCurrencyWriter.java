/*
 * Builds cash_per_currency.csv with one row per cashbox, closing and currency, each holding the
 * sum of amounts taken from receipt.getRoundedDifference(). open creates the file, writes the
 * header and resets the map and list. write runs once per receipt, picks the amount and the
 * closing's currency, and folds them into a total through addEntry. finish writes all totals in
 * first-seen order and closes the writer.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import time.DateTime;
import logging.ExceptionLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import text.util.StringUtils;
import app.async.ReceiptStatus;

/**
 * DSFinVKExport_File_ZWaehrungen_CashPerCurrency: Zahlungen (cash_per_currency.csv)
 */
public final class CashPerCurrencyWriter implements ExportWriter {
    public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

    public CsvWriter writer;
    public File file;
    public HashMap<String, Object> row;
    public String[] header;
    /**
     * Per-currency totals of the current export, kept as BusinessCaseEntry records and written
     * only in finish.
     */
    public ArrayList<BusinessCaseEntry> entries;

    @Override
    public final Message2 open(File basePath) {
        try {
            // Append set to false truncates any cash_per_currency.csv already in the folder;
            // characters outside ISO-8859-1 are replaced, not rejected.
            file = new File(basePath.getAbsolutePath() + File.separator + "cash_per_currency.csv");
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            CsvFormat format = new CsvFormat(59, "\r\n");
            writer = new CsvWriter(outputStreamWriter, format.build());

            ArrayList<String> headerList = new ArrayList<>();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("ZAHLART_WAEH");
            headerList.add("ZAHLART_BETRAG_WAEH");
            header = headerList.toArray(new String[0]);

            writer.writeHeader(header);

            // Reset on each open so totals from an earlier export are not reused.
            row = new HashMap<>();
            entries = new ArrayList<>();
            return Message2.frozenInstance;
        } catch (Exception e) {
            // Failures become a logged error Message2 instead of an exception.
            Message2 message = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_ZWaehrungen_CashPerCurrency.createFile: failed with "), " ", "Speedy");
            StringUtils.logFailure(e, new StringBuilder("cash_per_currency.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject contextData, JSONObject signature) {
        // Guards against write before a successful open by returning an internal-error request.
        if (file == null || writer == null || row == null || header == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_ZWaehrungen_CashPerCurrency.write: some things are null!");
        }

        try {
            // The rounded difference counts only when the receipt is neither deleted nor canceled
            // and getPaymentMethod(false) is empty; otherwise 0 is added, which still creates a
            // total for the closing and currency. For example, an active receipt with no payment
            // method and a difference of 0.02 adds 0.02, while a canceled one adds 0.
            double roundingAmount = receipt.status != ReceiptStatus.DELETED && receipt.status != ReceiptStatus.CANCELED && receipt.getPaymentMethod(false).isEmpty()
                    ? receipt.getRoundedDifference()
                    : 0.0D;
            // The cashbox id comes from the closing, not the receipt, and falls back to the
            // configured id when it is 0.
            long cashboxId = daldaFen.cashboxId;
            if (cashboxId == 0L) {
                cashboxId = SettingKey.CASHBOX_ID.getLong();
            }

            // The currency goes through AppStartup.normalizeCurrencyCode first, so codes that
            // normalise to the same string share one total.
            addEntry(
                    cashboxId,
                    daldaFen.id,
                    daldaFen.currentDay,
                    daldaFen.number,
                    AppStartup.normalizeCurrencyCode(daldaFen.currency, false),
                    roundingAmount
            );

            writer.writeRow(row, header);
            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_ZWaehrungen_CashPerCurrency.write: failed with "), " ", "Speedy");
            StringUtils.logFailure(e, new StringBuilder("cash_per_currency.csv write: "), " ", message);
            return message;
        }
    }

    @Override
    public final File finish() {
        try {
            // One row per total in insertion order, with the amount rounded to two decimals
            // through FORMAT_2DEC.
            for (BusinessCaseEntry entry : entries) {
                row.clear();
                row.put("Z_KASSE_ID", entry.cashboxId);
                row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(entry.created, DATE_FORMAT, false));
                row.put("Z_NR", Utility.parseIntOrDefault(entry.number, true, 0));
                row.put("ZAHLART_WAEH", entry.currency);
                row.put("ZAHLART_BETRAG_WAEH", Utility.formatRounded(entry.amount, 2, DsfinvkExport.FORMAT_2DEC));
                writer.writeRow(row, header);
            }

            if (writer != null) {
                writer.close();
            }

            return file;
        } catch (Exception e) {
            // Any failure, including finish without open, is logged and returns null, so the file
            // is not zipped.
            ExceptionLogger.log(e, new StringBuilder("DSFinVKExport_File_ZWaehrungen_CashPerCurrency.closeFile: failed with "), " ", "Speedy");
            return null;
        }
    }

    /**
     * Linear search on cashbox, closing and currency. The first call for a key sets its creation
     * time and number, and later calls only add to the amount. For example, three EUR receipts of
     * one closing with 0.02, -0.01 and 0 give one row of 0.01.
     */
    public final void addEntry(long cashboxId, long closingId, DateTime created, String closingNumber, String currencyCode, double roundingAmount) {
        BusinessCaseEntry entry = null;

        for (Object obj : entries) {
            BusinessCaseEntry existingEntry = (BusinessCaseEntry) obj;
            if (existingEntry.cashboxId == cashboxId
                    && existingEntry.closingId == closingId
                    && existingEntry.currency.equals(currencyCode)) {
                entry = existingEntry;
                break;
            }
        }

        if (entry == null) {
            entry = new BusinessCaseEntry();
            entry.amount = 0.0D;
            entry.cashboxId = cashboxId;
            entry.closingId = closingId;
            entry.created = created;
            entry.number = closingNumber;
            entry.currency = currencyCode;
            entries.add(entry);
        }

        entry.amount += roundingAmount;
    }
}
