/*
 * Writes the itemamounts.csv table of a DSFinV-K export. open creates the file in the given folder
 * and writes the header, write is called once per receipt to append rows, and finish closes the
 * writer and returns the file. For each active position that has sub-positions, write emits two
 * rows from one shared map: a base-price row, and a surcharge or discount row derived from the gap
 * between the net base price and the sales price per unit. open sets file, csvWriter, headers and
 * rowValues and write reads them, so open has to succeed before write can produce rows.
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
import app.async.ReceiptStatus;
import app.db.CommonUtils;
import app.helper.CashboxUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;

public final class ItemAmountsExport implements ExportWriter {
    /**
     * Pattern for the Z_ERSTELLUNG column: date, a literal T, time to the second, then a zone
     * offset.
     */
    public static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Set by open and returned by finish; stays null until open has run.
     */
    public File file;

    public CsvWriter csvWriter;
    public String[] headers;
    /**
     * Reused for every row; its keys are the same strings as the header entries.
     */
    public HashMap rowValues;

    @Override
    public final File finish() {
        // Closes the writer only if open created one, then returns the file. If close throws, the
        // error is logged and null is returned, so a failed close and a finish before open both
        // yield null.
        try {
            if (csvWriter != null) {
                csvWriter.close();
            }
            return file;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_BonposPreisfindung_ItemAmounts.closeFile: failed with "),
                    " ", "Speedy");
            return null;
        }
    }

    @Override
    public final Message2 open(final File folder) {
        try {
            // create CSV
            file = new File(folder.getAbsolutePath() + File.separator + "itemamounts.csv");
            CsvFormat format = new CsvFormat(59, "\r\n");
            // Passing false truncates any itemamounts.csv already in the folder instead of
            // appending to it.
            OutputStream outStream = new FileOutputStream(file, false);
            // Text goes out as ISO-8859-1, so characters outside that set cannot be stored as
            // themselves and are replaced by the encoder.
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "ISO-8859-1");
            csvWriter = new CsvWriter(outStreamWriter, format.build());
            List headerList = new ArrayList();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("BON_ID");
            headerList.add("POS_ZEILE");
            headerList.add("TYP");
            headerList.add("UST_SCHLUESSEL");
            headerList.add("PF_BRUTTO");
            headerList.add("PF_NETTO");
            headerList.add("PF_UST");
            // This order fixes the column order of the header and of every row written later.
            headers = (String[]) headerList.toArray(new String[0]);
            csvWriter.writeHeader(headers);
            // Assigned last, so if any step above throws on a first open, rowValues stays null and
            // write's guard rejects later calls.
            rowValues = new HashMap();
            return Message2.frozenInstance;
        } catch (Exception e) {
            // Failures are logged and returned as a message instead of being thrown, so the caller
            // decides whether to continue the export.
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_BonposPreisfindung_ItemAmounts.createFile: failed with "),
                    " ", "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("itemamounts.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(final DaldaFen daldaFen, final Receipt receipt, JSONObject externalReceipt,
                                    final JSONObject fiscalReceipt) {
        // Rejects write before a successful open with an internal-error message rather than a
        // NullPointerException.
        if (file == null || csvWriter == null || rowValues == null || headers == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy",
                    "DSFinVKExport_File_BonposPreisfindung_ItemAmounts.write: some things are null!");
        }
        // write next receipt out to file
        try {
            for (final ReceiptPosition position : receipt.getPositions()) {
                // Deleted and canceled positions produce no rows at all.
                if (position.status == ReceiptStatus.DELETED || position.status == ReceiptStatus.CANCELED) {
                    continue;
                }
                final ArrayList subItems = position.getSubPositions();
                // Only positions with at least one sub-position get price rows; a position without
                // sub-positions is skipped even when it is active.
                if (subItems.size() == 0) {
                    continue;
                }
                rowValues.clear();
                // prepare values
                rowValues.put("Z_KASSE_ID", receipt.cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : receipt.cashboxId);
                rowValues.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(daldaFen.currentDay, dateFormat, false));
                rowValues.put("Z_NR", Utility.parseIntOrDefault(daldaFen.number, true, 0));
                rowValues.put("BON_ID", Long.toString(receipt.receiptId));
                // Grundpreis
                rowValues.put("POS_ZEILE", position.receiptPosId);
                int taxKey = CashboxUtils.determineTaxKey(position);
                rowValues.put("UST_SCHLUESSEL", taxKey);
                rowValues.put("TYP", "Grundpreis");
                final double pfBrutto = position.getBasePriceGross(false);
                final double pfNetto = position.basePriceNet;
                rowValues.put("PF_BRUTTO", Utility.formatRounded(pfBrutto, 4, DsfinvkExport.FORMAT_5DEC));
                rowValues.put("PF_NETTO", Utility.formatRounded(pfNetto, 4, DsfinvkExport.FORMAT_5DEC));
                // UST is gross minus net, e.g. 11.90 gross and 10.00 net give 1.90.
                rowValues.put("PF_UST", Utility.formatRounded(pfBrutto - pfNetto, 4, DsfinvkExport.FORMAT_5DEC));
                csvWriter.writeRow(rowValues, headers);
                // Aufschlag / Rabatt
                final double preisAnpassungBrutto = (position.basePriceNet - position.salesPricePerUnit) * (1.0 + (double)position.taxPercentage / 100.0) * -1.0;
                final double preisAnpassungNetto = (position.basePriceNet - position.salesPricePerUnit) * -1.0;
                // Only a strictly positive gross adjustment counts as Aufschlag; an adjustment of
                // exactly zero is still written, as a Rabatt row.
                if (preisAnpassungBrutto > 0) {
                    rowValues.put("TYP", "Aufschlag");
                }
                else {
                    rowValues.put("TYP", "Rabatt");
                }
                // The map is not cleared, so the identifying columns, POS_ZEILE and UST_SCHLUESSEL
                // carry over from the base-price row and only TYP and the three amounts change.
                rowValues.put("PF_BRUTTO", Utility.formatRounded(preisAnpassungBrutto, 4, DsfinvkExport.FORMAT_5DEC));
                rowValues.put("PF_NETTO", Utility.formatRounded(preisAnpassungNetto, 4, DsfinvkExport.FORMAT_5DEC));
                rowValues.put("PF_UST", Utility.formatRounded(preisAnpassungBrutto - preisAnpassungNetto, 4, DsfinvkExport.FORMAT_5DEC));
                csvWriter.writeRow(rowValues, headers);
            }
        } catch (Exception e) {
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_BonposPreisfindung_ItemAmounts.write: failed with "), " ",
                    "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("itemamounts.csv write: "), " ", message);
            return message;
        }
        return Message2.frozenInstance;
    }

}
