/*
 * Exports receipt signatures from the database as JSON, one file per cashbox. queryReceipts
 * selects paid or canceled receipts that have a signature within a date interval.
 * groupReceiptsByCashbox nests those rows into CashboxGroup and CertificateGroup objects, and
 * writeCashboxJsonFile writes each cashbox group to a file named by buildJsonFileName. apply runs
 * the export: with isCommit it only counts matching receipts and reports the count and target
 * name, otherwise it writes the files and reports how many signatures went out. Results and errors
 * travel back through the inherited state message, and import is refused.
 */
package app.signature;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;

import app.log.AppLogger;

import java.nio.file.Files;
import java.nio.file.Path;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.database.DBManager;
import app.exchange.AbstractHolder;
import app.db.CashboxDbHelper;
import app.settings3.SettingKey;
import app.files2.FileHelper;
import aavax.xml.stream.a_2;

public final class DepExporter extends AbstractHolder {
    /**
     * Held weakly so the exporter does not keep the activity alive; once it is collected, apply
     * only resets state.
     */
    public final WeakReference activityRef;
    public final String importNotSupportedMessage;
    /**
     * Read once from resources and used both as the exporter key and as the start of every file
     * name.
     */
    public final String fileNamePrefix;

    public DepExporter(ExImportActivity ia){
        this.activityRef = new WeakReference(ia);
        this.importNotSupportedMessage = ia.getString(R.string.txt_importNotSupported);
        this.fileNamePrefix = ia.getString(R.string.lbl_fileNameReceiptSignatures);

    }

    /**
     * Builds a two-level map from cashbox id to certificate id to a list of signature strings,
     * with every key a boxed Long. Rows arrive oldest first, so each list keeps receipt time
     * order. Null columns fall back to -1, "" or 0, so receipts without a cashbox share group 0.
     * The cursor is closed in finally even when a row throws.
     */
    public static HashMap groupReceiptsByCashbox(DateIntervalEnum dateTimeInterval){
        HashMap cashboxGroups = new HashMap();
        Cursor cwrapper = queryReceipts(dateTimeInterval);
        try{
            Cursor c = cwrapper;

            while(c.moveToNext()){
                long receiptId = c.isNull(0) ? -1 : c.getLong(0);
                String signatureValue = c.isNull(1) ? "" : c.getString(1);
                long certificateId = c.isNull(2) ? -1 : c.getLong(2);
                String certificate = c.isNull(3) ? "" : c.getString(3);
                long cashboxId = c.isNull(4) ? 0 : c.getLong(4);

                // The query already drops empty signatures; this check also skips them here,
                // without logging.
                if (!signatureValue.isEmpty()) {

                    // The formatted string only feeds the part-count check below; the raw
                    // signatureValue is what gets stored.
                    String formatSigned = DepExportHelpers.signatureFormat.formatRange(cashboxId, certificateId, 1, signatureValue);
                    String[] split1 = formatSigned.split("_");
                    // a usable signature has at least 10 underscore-separated parts
                    if (split1.length >= 10) {
                        CashboxGroup cb = (CashboxGroup)cashboxGroups.get(cashboxId);

                        // Missing groups are created here and registered by the put calls below;
                        // re-putting an existing group changes nothing.
                        if(cb == null){
                            cb = new CashboxGroup(cashboxId, dateTimeInterval);
                        }

                        CertificateGroup cg = (CertificateGroup) cb.groups.get(certificateId);
                        if(cg == null){
                            cg = new CertificateGroup(certificate);
                        }

                        cg.signatures.add(signatureValue);
                        cb.groups.put(certificateId, cg);
                        cashboxGroups.put(cashboxId, cb);
                    } else {
                        AppLogger.error("DEPExport.getCashboxDepData: receipt " + receiptId + " has an invalid signature: " + signatureValue);
                    }
                }
            }
            return cashboxGroups;
        } finally {
            if (cwrapper != null) {
                cwrapper.close();
            }
        }
    }

    /**
     * Column order must match the indices 0 to 4 read in groupReceiptsByCashbox. The interval
     * bounds are inserted as text in timestampMillisFormat, and BETWEEN includes both ends. The
     * comparison is on text, so stored ReceiptDateTime values must use the same format.
     */
    public static Cursor queryReceipts(DateIntervalEnum period){
        String[] columns = new String[]{"r.ReceiptID", "r.Signature", "r.CertificateID", "IFNULL(c.Certificate,'')", "IFNULL(r.CashboxID, 0)"};
        String payed = String.valueOf(ReceiptStatus.PAYED_READONLY);
        String canceled = String.valueOf(ReceiptStatus.CANCELED);
        String selection = "(r.ReceiptStatusID=" + payed + " OR r.ReceiptStatusID=" +canceled+") AND "+"r.Signature IS NOT NULL AND length(r.Signature)>0 AND r.ReceiptDateTime BETWEEN '" + period.getInterval().getStart().format(CashboxDbHelper.timestampMillisFormat) + "' AND '" + period.getInterval().getEnd().format(CashboxDbHelper.timestampMillisFormat) + "'";
        String table = "Receipts AS r LEFT JOIN Certificates AS c ON r.CertificateID=c.CertificateID";
        // Ascending time order is what keeps each signature list in receipt order.
        Cursor c = CashboxDbHelper.getCheckedDatabase(false).query(table, columns, selection, null, null, null, "r.ReceiptDateTime ASC");
        return c;
    }

    /**
     * A null interval means ALL. In commit mode only the row count is read, and the export-info
     * text gets $1 replaced by the count and $2 by the file name from format. For example, 12 rows
     * turn $1 into "12".
     */
    @Override
    public final void apply(String fileName, int cashboxId, DateIntervalEnum intervalEnum, boolean isCommit) {
        Context c = (Context)this.activityRef.get();
        this.state.reset();
        this.state.setMessage("");
        if (this.active && c != null) {
            if (intervalEnum == null) {
                intervalEnum = DateIntervalEnum.ALL;
            }

            DBManager.cleanupCaches();
            if (isCommit) {
                Cursor cursor = queryReceipts(intervalEnum);
                try {
                    Cursor receiptCursor = cursor;
                    int cnt = receiptCursor.getCount();
                    this.state.setMessage(c.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(cnt)).replace("$2", this.format(cashboxId, intervalEnum)));

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } else {
                // fileName is treated as a directory, and each cashbox gets its own file inside
                // it; cntTotal adds up the per-file signature counts.
                try {
                    HashMap groupMap = groupReceiptsByCashbox(intervalEnum);
                    int cntTotal = 0;

                    for (Object o : groupMap.values()) {
                        CashboxGroup group = (CashboxGroup)o;

                        cntTotal += this.writeCashboxJsonFile(group, Path.of(fileName));

                    }

                    this.state.setMessage(c.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(cntTotal)));

                } catch (Exception e) {

                    // The exception message is shown when there is one; otherwise the exception
                    // and state go to a_2.s.
                    if (e.getMessage() != null) {
                        this.state.setMessage(e.getMessage());

                    } else {
                        a_2.s(e, this.state);
                    }
                }
            }
        }

    }

    /**
     * The name uses the cashbox id from SettingKey.CASHBOX_ID, not the cashboxId argument.
     */
    @Override
    public final String format(int cashboxId, DateIntervalEnum intervalEnum) {
        if (intervalEnum == null) {
            intervalEnum = DateIntervalEnum.ALL;
        }

        long theCashboxId = SettingKey.CASHBOX_ID.getLongValue();
        String name = this.buildJsonFileName(theCashboxId, intervalEnum);
        return name;
    }

    @Override
    public final String getKey() {
        return this.fileNamePrefix;
    }

    @Override
    public final void update(String pathUri, int selectedCashboxId, boolean deleteExistingTables) {
        // Import is not supported, so this only reports that message.
        this.state.setMessage(this.importNotSupportedMessage);
    }


    /**
     * For prefix "Sig", label "X" and cashbox 7, the name is "Sig X 7.json" before
     * sanitizeFileName runs.
     */
    public final String buildJsonFileName(long cashboxId, DateIntervalEnum intervalEnum) {
        String fileName = this.fileNamePrefix + " " + intervalEnum.getLongLabel() + " " + cashboxId + ".json";
        return FileHelper.sanitizeFileName(fileName);
    }

    /**
     * Writes one JSON object whose Belege-Gruppe array holds, per certificate, its
     * Signaturzertifikat text and its Belege-kompakt signature list. Certificate order follows
     * HashMap iteration and is not defined. The method returns the number of signatures written,
     * or -1 after logging a write failure.
     */
    public final int writeCashboxJsonFile(CashboxGroup group, Path directory) {
        JsonArray certArray = new JsonArray();
        int count = 0;
        for (Object o : group.groups.values()) {
            CertificateGroup certificate = (CertificateGroup)o;
            JsonObject certObj = new JsonObject();
            certObj.addProperty("Signaturzertifikat", certificate.certificate);

            JsonArray signaturesArray = new JsonArray();
            for (Object o2 : certificate.signatures) {
                signaturesArray.add((String)o2);
                count++;
            }

            certObj.add("Belege-kompakt", signaturesArray);
            certArray.add(certObj);
        }

        JsonObject root = new JsonObject();
        root.add("Belege-Gruppe", certArray);

        // The file name comes from the group's own cashbox id and scope, so each cashbox writes a
        // separate file.
        Path outputPath = directory.resolve(this.buildJsonFileName(group.cashboxId, group.scope));

        try {
            // Files.newBufferedWriter with no options creates the file or truncates an existing
            // one, and try-with-resources closes it before the count is returned.
            try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
                writer.write(root.toString());
            }
            return count;

        } catch (IOException e) {
            AppLogger.wtfException("DEPExport.writeJsonFileForCashboxID: Failed to write JSON file for cashbox " + group.cashboxId + ".", e);
            return -1;
        }
    }
}
