/*
 * Writes the lines_vat.csv table of a DSFinV-K export: one row per active receipt position with
 * its gross, net and tax totals. A position that carries a deposit gets a second row, and a paid
 * read-only receipt with a tip gets one extra row. The lifecycle matches the other export writers:
 * open creates the file and header, write runs once per receipt, and finish closes the writer and
 * returns the file. The four public fields are shared between these calls, and write refuses to
 * run until open has set them.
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

public final class LinesVatExport implements ExportWriter {
    /**
     * Pattern for the Z_ERSTELLUNG column, ending in a zone offset.
     */
    public static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    public File file;
    public CsvWriter csvWriter;
    public String[] headers;
    /**
     * Refilled for each row; keys match the header entries.
     */
    public HashMap rowValues;

    @Override
    public final File finish() {
        try {
            // Closes only a writer that open created. A close error is logged and turned into a
            // null return rather than thrown.
            if (csvWriter != null) {
                csvWriter.close();
            }
            return file;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_BonposUSt_LinesVat.closeFile: failed with "), " ",
                    "Speedy");
            return null;
        }
    }

    @Override
    public final Message2 open(final File folder) {
        try {
            // create CSV
            file = new File(folder.getAbsolutePath() + File.separator + "lines_vat.csv");
            // Same CSV format and line ending as the other export files, so every table of the
            // export is written alike.
            CsvFormat format = new CsvFormat(59, "\r\n");
            OutputStream outStream = new FileOutputStream(file, false); // true = append; false = overwrite
            // Written as ISO-8859-1; characters outside that set are replaced by the encoder.
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "ISO-8859-1");
            csvWriter = new CsvWriter(outStreamWriter, format.build());
            final List headerList = new ArrayList();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("BON_ID");
            headerList.add("POS_ZEILE");
            headerList.add("UST_SCHLUESSEL");
            headerList.add("POS_BRUTTO");
            headerList.add("POS_NETTO");
            headerList.add("POS_UST");
            headers = (String[]) headerList.toArray(new String[0]);
            csvWriter.writeHeader(headers);
            // Assigned last, so if open fails on a first call, rowValues stays null and write's
            // guard catches it.
            rowValues = new HashMap();
            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_BonposUSt_LinesVat.createFile: failed with "), " ", "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("lines_vat.csv open: "), " ", message);
            return message;
        }
    }
    
    @Override
    public final Message2 write(final DaldaFen daldaFen, final Receipt receipt,
                                      final JSONObject externalReceipt,
                                      final JSONObject fiscalReceipt) {
        // Guards against write being called before open succeeded.
        if (file == null || csvWriter == null || rowValues == null || headers == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy",
                        "DSFinVKExport_File_BonposUSt_LinesVat.write: some things are null!");
        }
        // write next receipt out to file
        try {
            // write out all real receipt positions
            long posId = 0;
            final long receiptId = receipt.receiptId;
            final long cashboxId = receipt.cashboxId;
            for (ReceiptPosition position : receipt.getPositions()) {
                // posId is taken before the skip check, so after the loop it holds the id of the
                // last position, including a deleted or canceled one, and the tip row numbers from
                // it.
                posId = position.receiptPosId;
                if (position.status == ReceiptStatus.DELETED || position.status == ReceiptStatus.CANCELED) {
                    continue;
                }
                rowValues.clear();
                // prepare values
                rowValues.put("Z_KASSE_ID", cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : cashboxId);
                rowValues.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(daldaFen.currentDay, dateFormat, false));
                rowValues.put("Z_NR", Utility.parseIntOrDefault(daldaFen.number, true, 0));
                rowValues.put("BON_ID", Long.toString(receiptId));
                // position
                rowValues.put("POS_ZEILE", posId);
                int taxKey = CashboxUtils.determineTaxKey(position);
                rowValues.put("UST_SCHLUESSEL", taxKey);
                // Gross is rounded to 4 places while net and UST use 5. UST is gross minus net,
                // e.g. gross 5.95 and net 5.00 give 0.95.
                rowValues.put("POS_BRUTTO", Utility.formatRounded(position.getSalesTotalGross(), 4, DsfinvkExport.FORMAT_5DEC));
                rowValues.put("POS_NETTO", Utility.formatRounded(position.getSalesTotalNet(), 5, DsfinvkExport.FORMAT_5DEC));
                rowValues.put("POS_UST", Utility.formatRounded(position.getSalesTotalGross() - position.getSalesTotalNet(), 5, DsfinvkExport.FORMAT_5DEC));
                csvWriter.writeRow(rowValues, headers);
                // Positions whose per-unit deposit is zero get no deposit row.
                if (position.depositPricePerUnit != 0) {
                    // deposit, if existing
                    rowValues.put("POS_ZEILE", posId + "b");
                    rowValues.put("UST_SCHLUESSEL", taxKey);
                    rowValues.put("POS_BRUTTO", Utility.formatRounded(position.getDepositTotalGross(), 4, DsfinvkExport.FORMAT_5DEC));
                    rowValues.put("POS_NETTO", Utility.formatRounded(position.getDepositTotal(), 5, DsfinvkExport.FORMAT_5DEC));
                    rowValues.put("POS_UST", Utility.formatRounded(position.getDepositTotalGross() - position.getDepositTotal(), 5, DsfinvkExport.FORMAT_5DEC));
                    csvWriter.writeRow(rowValues, headers);
                }
            }
            // add fake rows
            // for the tip - if existing
            if (receipt.status == ReceiptStatus.PAYED_READONLY) {
                double tip = receipt.getAmountTip();
                if (tip > 0) {
                    // Cleared because the map still holds the last position's values, and the tip
                    // row has to be built from scratch.
                    rowValues.clear();
                    rowValues.put("Z_KASSE_ID", cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : cashboxId);
                    rowValues.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(daldaFen.currentDay, dateFormat, false));
                    rowValues.put("Z_NR", Utility.parseIntOrDefault(daldaFen.number, true, 0));
                    rowValues.put("BON_ID", Long.toString(receiptId));
                    rowValues.put("POS_ZEILE", posId + 1); // simulate new line
                    // The tip row always uses tax key 5 with net equal to gross and zero UST, so
                    // no tax is split out of the tip.
                    rowValues.put("UST_SCHLUESSEL", 5);
                    rowValues.put("POS_BRUTTO", Utility.formatRounded(tip, 4, DsfinvkExport.FORMAT_5DEC));
                    rowValues.put("POS_NETTO", Utility.formatRounded(tip, 5, DsfinvkExport.FORMAT_5DEC));
                    rowValues.put("POS_UST", Utility.formatRounded(0.0, 5, DsfinvkExport.FORMAT_5DEC));
                    csvWriter.writeRow(rowValues, headers);
                }
            }
        } catch (Exception e) {
            // The error is logged and returned as a message; rows written before the failure stay
            // in the file.
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_BonposUSt_LinesVat.write: failed with "), " ", "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("lines_vat.csv write: "), " ", message);
            return message;
        }
        return Message2.frozenInstance;
    }

}
