/*
 * Archives one of seven tables chosen by an int type fixed in the constructor, switching table
 * name, key columns, ID column, sync table, step-1 query and step-3 behavior on that value. Types
 * 0 to 6 name specific tables, and any other value falls through to TimeRecords in every switch.
 * The child tables of receipts and closing runs are collected only when their parent row is marked
 * -4 or no longer present, so a parent must be archived before its children qualify. For
 * Documents, step 3 also deletes the files on disk and evicts indexed data for the deleted
 * documents.
 */
package app.archive;

import android.database.Cursor;

import app.async.SystemClock2;

import app.cashbox.data.Document2;

import time.DateTime;

import app.db.CashboxDbHelper;

import app.files2.Utility;

import app.log.AppLogger;

import java.io.File;
import java.util.ArrayList;

/// Archiving of one of the closing run, document, receipt and time record tables,
/// selected by the type given to the constructor (time records for any other type).
public final class ServiceArchiveByType extends ServiceArchive {

    /**
     * These codes are passed to the constructor; TimeRecords has no code of its own and is reached
     * by any value outside 0 to 6.
     */
    private static final int TYPE_DALDAFEN_ACCOUNTING = 0;
    private static final int TYPE_CLOSINGRUNS = 1;
    private static final int TYPE_DOCUMENTS = 2;
    private static final int TYPE_RECEIPT_CONFIRMATIONS = 3;
    private static final int TYPE_RECEIPT_POSITION_DISCOUNTS = 4;
    private static final int TYPE_RECEIPT_POSITIONS = 5;
    private static final int TYPE_RECEIPTS = 6;

    public final int type;

    public ServiceArchiveByType(int type) {
        super();
        this.type = type;
    }

    @Override
    public final String getTableName() {
        // E.g. type 6 gives "Receipts", while 7 or -1 gives "TimeRecords".
        switch (type) {
            case TYPE_DALDAFEN_ACCOUNTING: return "DaldaFenAccounting";
            case TYPE_CLOSINGRUNS: return "ClosingRuns";
            case TYPE_DOCUMENTS: return "Documents";
            case TYPE_RECEIPT_CONFIRMATIONS: return "ReceiptConfirmations";
            case TYPE_RECEIPT_POSITION_DISCOUNTS: return "ReceiptPositionDiscounts";
            case TYPE_RECEIPT_POSITIONS: return "ReceiptPositions";
            case TYPE_RECEIPTS: return "Receipts";
            default: return "TimeRecords";
        }
    }

    // key columns of each table, see [getKeyColumns]
    public static final String[] receiptPositionDiscountKeys = {"ReceiptID", "ReceiptPosID", "DiscountID"};
    public static final String[] receiptPositionKeys = {"ReceiptID", "ReceiptPosID"};
    public static final String[] receiptConfirmationKeys = {"ReceiptID"};
    public static final String[] receiptKeys = {"ReceiptID"};
    public static final String[] documentKeys = {"DocumentID"};
    /**
     * BookingPositionID together with DaldaFenID identifies one accounting row.
     */
    public static final String[] daldaFenAccountingKeys = {"DaldaFenID", "BookingPositionID"};
    public static final String[] timeRecordKeys = {"RecordID"};
    /**
     * Used for ClosingRuns, whose rows are keyed by DaldaFenID alone.
     */
    public static final String[] daldaFenKeys = {"DaldaFenID"};

    @Override
    public final String[] getKeyColumns() {
        // The keys must identify one local row in the WHERE clause built by compareTimestamps;
        // e.g. a discount row needs ReceiptID, ReceiptPosID and DiscountID together.
        switch (type) {
            case TYPE_DALDAFEN_ACCOUNTING: return daldaFenAccountingKeys;
            case TYPE_CLOSINGRUNS: return daldaFenKeys;
            case TYPE_DOCUMENTS: return documentKeys;
            case TYPE_RECEIPT_CONFIRMATIONS: return receiptConfirmationKeys;
            case TYPE_RECEIPT_POSITION_DISCOUNTS: return receiptPositionDiscountKeys;
            case TYPE_RECEIPT_POSITIONS: return receiptPositionKeys;
            case TYPE_RECEIPTS: return receiptKeys;
            default: return timeRecordKeys;
        }
    }

    @Override
    public final String getIdColumn() {
        // The ID column is what step 1 collects and puts into the IN condition; all receipt child
        // tables use ReceiptID, so a batch covers every child row of the selected receipts.
        switch (type) {
            case TYPE_DALDAFEN_ACCOUNTING:
            case TYPE_CLOSINGRUNS: return "DaldaFenID";
            case TYPE_DOCUMENTS: return "DocumentID";
            case TYPE_RECEIPTS:
            case TYPE_RECEIPT_CONFIRMATIONS:
            case TYPE_RECEIPT_POSITION_DISCOUNTS:
            case TYPE_RECEIPT_POSITIONS:
                return "ReceiptID";
            default: return "RecordID";
        }
    }

    @Override
    public final String getSyncTableName() {
        switch (type) {
            case TYPE_DALDAFEN_ACCOUNTING: return "sd_closingrunaccounting";
            case TYPE_CLOSINGRUNS: return "sd_closingruns";
            case TYPE_DOCUMENTS: return "sd_documents";
            case TYPE_RECEIPT_CONFIRMATIONS: return "sd_receiptconfirmations";
            case TYPE_RECEIPT_POSITION_DISCOUNTS: return "sd_receiptposdiscounts";
            case TYPE_RECEIPT_POSITIONS: return "sd_receiptpos";
            case TYPE_RECEIPTS: return "sd_receipts";
            default: return "sd_timerecords";
        }
    }

    @Override
    public ArchiveBatch collectEntries(DateTime archiveUntilDateTime) {
        ArchiveBatch batch;
        switch (type) {
            case TYPE_DALDAFEN_ACCOUNTING:
                batch = super.collectEntries(archiveUntilDateTime);
                if (batch != null) {
                    batch.limit = 999999999;
                }
                return batch;
            case TYPE_RECEIPT_POSITIONS:
                batch = super.collectEntries(archiveUntilDateTime);
                if (batch != null) {
                    batch.limit = 999999999;
                }
                return batch;
            case TYPE_RECEIPT_POSITION_DISCOUNTS:
                batch = super.collectEntries(archiveUntilDateTime);
                if (batch != null) {
                    batch.limit = 999999999;
                }
                return batch;
            default:
                return super.collectEntries(archiveUntilDateTime);
        }
    }

    /// Tables with several DB rows per mainEntityId select DISTINCT, so the query returns
    /// each mainEntityId only once.
    /// Child tables only select entries whose parent entry is archived or missing.
    @Override
    public String buildCollectQuery(DateTime archiveUntilDateTime) {
        String sqlRaw = "";
        // Every case selects the ID as its only column, because collectEntries reads column 0.
        switch (type) {
            case TYPE_DOCUMENTS:
                // only documents of these owner entity types
                sqlRaw = "SELECT DocumentID FROM Documents" +
                        " WHERE ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "'" +
                        " AND IsChangedLocally = 0" +
                        " AND OwnerEntityType IN (101,110,201,301,401)" +
                        " LIMIT 200";
                break;
            case TYPE_RECEIPTS:
                // Each receipt is joined to the closing run whose ReceiptIDFrom to ReceiptIDTo
                // range contains it; IFNULL(...,-4) = -4 accepts a receipt whose run is marked -4
                // or which has no run. E.g. receipt 150 in run 100..199 with that run still at 0
                // is not selected.
                sqlRaw = "SELECT r.ReceiptID FROM Receipts AS r " +
                        "LEFT JOIN ClosingRuns AS cr on r.ReceiptID >= cr.ReceiptIDFrom AND r.ReceiptID <= cr.ReceiptIDTo " +
                        "WHERE r.ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "' " +
                        "AND r.ClosingStatus <> 0 " +
                        "AND r.IsChangedLocally = 0 " +
                        "AND IFNULL(cr.IsChangedLocally,-4) = -4 " +
                        "LIMIT 200";
                break;
            case TYPE_RECEIPT_CONFIRMATIONS:
                // Same parent rule with Receipts as the parent: once step 3 has deleted a receipt,
                // the join gives NULL, so its confirmations still qualify.
                sqlRaw = "SELECT DISTINCT rc.ReceiptID FROM ReceiptConfirmations AS rc " +
                        "LEFT JOIN Receipts AS r on rc.ReceiptID = r.ReceiptID " +
                        "WHERE rc.ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "' " +
                        "AND rc.IsChangedLocally = 0 " +
                        "AND IFNULL(r.IsChangedLocally,-4) = -4 " +
                        "LIMIT 200";
                break;
            case TYPE_RECEIPT_POSITION_DISCOUNTS:
                sqlRaw = "SELECT DISTINCT rpd.ReceiptID FROM ReceiptPositionDiscounts AS rpd " +
                        "LEFT JOIN Receipts AS r on rpd.ReceiptID = r.ReceiptID " +
                        "WHERE rpd.ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "' " +
                        "AND rpd.IsChangedLocally = 0 " +
                        "AND IFNULL(r.IsChangedLocally,-4) = -4 " +
                        "LIMIT 200";
                break;
            case TYPE_RECEIPT_POSITIONS:
                sqlRaw = "SELECT DISTINCT rp.ReceiptID FROM ReceiptPositions AS rp " +
                        "LEFT JOIN Receipts AS r on rp.ReceiptID = r.ReceiptID " +
                        "WHERE rp.ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "' " +
                        "AND rp.IsChangedLocally = 0 " +
                        "AND IFNULL(r.IsChangedLocally,-4) = -4 " +
                        "LIMIT 200";
                break;
            case TYPE_DALDAFEN_ACCOUNTING:
                // no date threshold: only the parent DaldaFen decides whether its accounting rows are archived
                sqlRaw = "SELECT DISTINCT cra.DaldaFenID FROM DaldaFenAccounting AS cra " +
                        "LEFT JOIN ClosingRuns AS cr ON cra.DaldaFenID=cr.DaldaFenID " +
                        "WHERE cra.IsChangedLocally = 0 " +
                        "AND IFNULL(cr.IsChangedLocally,-4) = -4 " +
                        "LIMIT 200";
                break;
            default:
                // ClosingRuns and TimeRecords use the default query, with no parent check.
                return super.buildCollectQuery(archiveUntilDateTime);
        }
        return sqlRaw;
    }


    /**
     * See super.
     * Also delete the document files on disk.
     * The file paths to delete must be read from the DB **before** the actual deletion of the Documents.
     */
    @Override
    public long deleteClientData() {
        // For Documents the order matters: IDs and file paths of the rows marked -4 are read
        // first, because super.deleteClientData removes those rows; after that the files are
        // deleted and the indexed data is evicted.
        switch (type) {
            case TYPE_DOCUMENTS:
                ArrayList<Long> documentIds = new ArrayList<>();
                ArrayList<String> documentsFilePathList = new ArrayList<>();
                try {
                    Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery("SELECT DocumentID, FilePath FROM Documents WHERE IsChangedLocally=-4", null);
                    try {
                        while (cursor.moveToNext() ) {
                            // A NULL ID becomes -1 and is still added for eviction; a NULL path
                            // becomes "", which is logged, and no file is deleted for it.
                            Long documentId = cursor.isNull(0) ? -1 : cursor.getLong(0);
                            String filepath = cursor.isNull(1) ? "" : cursor.getString(1);
                            documentIds.add(documentId);
                            if (filepath.isEmpty()) {
                                AppLogger.error("ServiceArchiveDocuments.step3DeleteClientData: document " + documentId + " has no file path on DB! Cannot delete its file from disk.");
                            } else {
                                documentsFilePathList.add(filepath);
                            }
                        }
                    } catch (Throwable throwable2) {
                        if (cursor != null)
                            try {
                                cursor.close();
                            } catch (Throwable throwable3) {
                                throwable2.addSuppressed(throwable3);
                            }
                        throw throwable2;
                    }
                    if (cursor != null)
                        cursor.close();
                } catch (Exception sqlException) {
                    // A read failure is rethrown before any DB row or file is deleted.
                    AppLogger.wtfException("ServiceArchiveDocuments.step3DeleteClientData: collecting the document file paths failed", sqlException);
                    throw sqlException;
                }
                // delete DB rows
                long archivedCount = super.deleteClientData();
                // delete document files on disk
                long errorCount = 0;
                for (String filePath : documentsFilePathList) {
                    // Stored paths are relative to the documents directory, e.g. that directory
                    // joined with "a/b.pdf".
                    File file = new File(Document2.getDocumentsDirectory() + File.separator + filePath);
                    // A file that is already missing is skipped and not counted as an error.
                    if (file.exists()) {
                        if (!file.delete()) {
                            AppLogger.error("ServiceArchiveDocuments.step3DeleteClientData: deletion of document file " +
                                    "'" + file.getAbsolutePath() + "' failed!");
                            errorCount++;
                        }
                    }
                }
                // E.g. 5 paths with 1 failed delete are logged as "4 of 5"; missing files count as
                // deleted in this message.
                AppLogger.warn("ServiceArchiveDocuments.step3DeleteClientData: successfully deleted " +
                        (documentsFilePathList.size() - errorCount) + " of " +
                        documentsFilePathList.size() + " document files from disk");
                // evict deleted indexed data
                for (Long documentId : documentIds) {
                    // Eviction runs for every collected ID with the current time, including -1 and
                    // documents whose file could not be deleted.
                    Document2.evictForOwner(documentId, SystemClock2.getCurrentTime());
                }
                // The returned value is the DB row count from the base class, not the number of
                // files.
                return archivedCount;
            default:
                return super.deleteClientData();
        }
    }
}
