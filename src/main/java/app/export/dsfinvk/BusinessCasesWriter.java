/*
 * Builds businesscases.csv by summing receipt positions into business-case totals that are written
 * only at the end. open creates the file, writes the header and resets the row map and totals
 * list. write runs once per receipt and feeds each kept position, plus a tip line for paid
 * receipts, into addEntry. finish turns every accumulated total into one CSV row and closes the
 * writer. Totals are merged on cashbox, closing, case type, case name and tax key, so rows appear
 * in the order each combination was first seen.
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
import app.helper.CashboxUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import text.util.StringUtils;
import app.async.ReceiptStatus;

/**
 * DSFinVKExport_File_ZGvTyp_Businesscases: Geschäftsvorfälle (businesscases.csv)
 */
public final class BusinessCasesWriter implements ExportWriter {
    /**
     * Shared by all instances and used only for the Z_ERSTELLUNG column in finish.
     */
    public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

    public CsvWriter writer;
    public File file;
    /**
     * Reused for every output row; finish clears it before filling each row, so no value carries
     * over from the previous total.
     */
    public HashMap<String, Object> row;
    public String[] header;
    /**
     * Totals accumulated across all write calls of one export; the CSV body stays empty until
     * finish.
     */
    public ArrayList<BusinessCaseTotals> entries;

    @Override
    public final Message2 open(File basePath) {
        try {
            // Opening with append set to false truncates any businesscases.csv already in the
            // folder.
            file = new File(basePath.getAbsolutePath() + File.separator + "businesscases.csv");
            // OutputStreamWriter replaces characters outside ISO-8859-1 with a substitute
            // character instead of throwing.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            CsvFormat format = new CsvFormat(59, "\r\n");
            writer = new CsvWriter(outputStreamWriter, format.build());

            // The order of this list is the CSV column order, and finish fills the row map under
            // exactly these names.
            ArrayList<String> headerList = new ArrayList<>();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("GV_TYP");
            headerList.add("GV_NAME");
            headerList.add("AGENTUR_ID");
            headerList.add("UST_SCHLUESSEL");
            headerList.add("Z_UMS_BRUTTO");
            headerList.add("Z_UMS_NETTO");
            headerList.add("Z_UST");
            header = headerList.toArray(new String[0]);

            writer.writeHeader(header);

            // A fresh map and list on each open keep totals from an earlier export out of this
            // one.
            row = new HashMap<>();
            entries = new ArrayList<>();
            return Message2.frozenInstance;
        } catch (Exception e) {
            // Any failure here, such as an unwritable folder, becomes a logged error Message2
            // instead of an exception.
            Message2 message = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_ZGvTyp_Businesscases.createFile: failed with "), " ", "Speedy");
            StringUtils.logFailure(e, new StringBuilder("businesscases.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject contextData, JSONObject signature) {
        // Guards against write before a successful open by returning an internal-error request
        // instead of throwing.
        if (file == null || writer == null || row == null || header == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_ZGvTyp_Businesscases.write: some things are null!");
        }

        try {
            ArrayList<ReceiptPosition> positions = receipt.getPositions();
            long cashboxId = receipt.cashboxId;

            for (ReceiptPosition position : positions) {
                // Deleted and canceled positions add nothing to the totals.
                if (position.status == ReceiptStatus.DELETED || position.status == ReceiptStatus.CANCELED) {
                    continue;
                }

                // Positions whose booking info reports running are left out; every other position
                // takes its case type and name from this booking info.
                RemoteSupport bookingInfo = CashboxUtils.buildBookingInfo(daldaFen, position);
                if (bookingInfo.running) {
                    continue;
                }

                int taxKey = CashboxUtils.determineTaxKey(position);
                // A receipt cashbox id of 0 falls back to the configured cashbox id, so the totals
                // still group under a real cashbox.
                long positionCashboxId = cashboxId;
                if (positionCashboxId == 0L) {
                    positionCashboxId = SettingKey.CASHBOX_ID.getLong();
                }

                // The net passed in is sales net plus deposit total: net 8.40, deposit 0.25 and
                // tax 1.60 add 8.65 net and 1.60 tax, giving 10.25 gross in finish. If matrix or
                // versionInfo is not a String, the cast throws and the catch below reports it as
                // an error.
                addEntry(
                        positionCashboxId,
                        daldaFen.id,
                        daldaFen.currentDay,
                        daldaFen.number,
                        (String) bookingInfo.matrix,
                        (String) bookingInfo.versionInfo,
                        taxKey,
                        position.getSalesTotalNet() + position.getDepositTotal(),
                        position.getTaxTotal()
                );
            }

            // Tips count only for PAYED_READONLY receipts with a positive tip. They go in as a
            // TrinkgeldAN case with an empty name, tax key 5 and zero tax, so their gross equals
            // the tip.
            if (receipt.status == ReceiptStatus.PAYED_READONLY) {
                double tipTotal = receipt.getAmountTip();
                if (tipTotal > 0.0D) {
                    // Uses the same cashbox fallback as the positions, so the tips of all receipts
                    // in a closing sum into one row.
                    if (cashboxId == 0L) {
                        cashboxId = SettingKey.CASHBOX_ID.getLong();
                    }

                    addEntry(
                            cashboxId,
                            daldaFen.id,
                            daldaFen.currentDay,
                            daldaFen.number,
                            "TrinkgeldAN",
                            "",
                            5,
                            tipTotal,
                            0.0D
                    );
                }
            }

            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_ZGvTyp_Businesscases.write: failed with "), " ", "Speedy");
            StringUtils.logFailure(e, new StringBuilder("businesscases.csv write: "), " ", message);
            return message;
        }
    }

    @Override
    public final File finish() {
        try {
            // Emits one CSV row per accumulated total, in insertion order.
            for (BusinessCaseTotals bcEntry : entries) {
                row.clear();
                row.put("Z_KASSE_ID", bcEntry.cashboxId);
                row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(bcEntry.created, DATE_FORMAT, false));
                row.put("Z_NR", Utility.parseIntOrDefault(bcEntry.number, true, 0));
                row.put("GV_TYP", bcEntry.groupType);
                row.put("GV_NAME", bcEntry.groupName);
                // AGENTUR_ID is always written empty.
                row.put("AGENTUR_ID", "");
                row.put("UST_SCHLUESSEL", Integer.toString(bcEntry.taxKey));
                // Gross is net plus tax summed before rounding: 8.65 + 1.60 gives 10.25. Because
                // net and tax are rounded separately, the printed gross can differ by a cent from
                // the printed net plus the printed tax.
                row.put("Z_UMS_BRUTTO", Utility.formatRounded(bcEntry.netAmount + bcEntry.taxAmount, 2, DsfinvkExport.FORMAT_2DEC));
                row.put("Z_UMS_NETTO", Utility.formatRounded(bcEntry.netAmount, 2, DsfinvkExport.FORMAT_2DEC));
                row.put("Z_UST", Utility.formatRounded(bcEntry.taxAmount, 2, DsfinvkExport.FORMAT_2DEC));
                writer.writeRow(row, header);
            }

            if (writer != null) {
                writer.close();
            }

            return file;
        } catch (Exception e) {
            // Any failure, including finish without open while entries is still null, is logged
            // and returns null; DsfinvkExport then leaves this file out of the zip.
            ExceptionLogger.log(e, new StringBuilder("DSFinVKExport_File_ZGvTyp_Businesscases.closeFile: failed with "), " ", "Speedy");
            return null;
        }
    }

    /**
     * Finds the total that matches cashbox, closing, case type, case name and tax key by a linear
     * scan, creating it first when none matches, then adds both amounts. Creation time and closing
     * number come from the first call for a key and are never updated. For example, two positions
     * of one type and tax key in the same closing, with net 5.00 and 3.00, end as a single total
     * of 8.00.
     */
    public final void addEntry(long cashboxId, long closingId, DateTime created, String closingNumber, String groupType, String groupName, int taxKey, double netAmount, double taxAmount) {
        BusinessCaseTotals entry = null;

        for (Object obj : entries) {
            BusinessCaseTotals existingEntry = (BusinessCaseTotals) obj;
            if (existingEntry.cashboxId == cashboxId
                    && existingEntry.closingId == closingId
                    && existingEntry.groupType.equals(groupType)
                    && existingEntry.groupName.equals(groupName)
                    && existingEntry.taxKey == taxKey) {
                entry = existingEntry;
                break;
            }
        }

        if (entry == null) {
            entry = new BusinessCaseTotals();
            entry.netAmount = 0.0D;
            entry.taxAmount = 0.0D;
            entry.cashboxId = cashboxId;
            entry.closingId = closingId;
            entry.created = created;
            entry.number = closingNumber;
            entry.groupType = groupType;
            entry.groupName = groupName;
            entry.taxKey = taxKey;
            entries.add(entry);
        }

        entry.netAmount += netAmount;
        entry.taxAmount += taxAmount;
    }
}
