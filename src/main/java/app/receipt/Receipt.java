/*
 * Keeps a receipt, one row of the Receipts table, as a mutable in-memory object, and offers the
 * static queries that find, count, create and wipe receipts. Lookups go through findById. It first
 * scans the shared CACHE under CACHE_LOCK; on a miss it reads the row with fromCursor and adds it
 * to the cache, so callers share one instance per receipt ID. Setters change fields, stamp
 * receiptDateTime and changedUserId, and end with toggleState() from PendingTask; execute() is the
 * override that writes every field back into the row. Status changes pass through setStatus, which
 * checks consistency, lets the optional eventListener veto, logs a protocol entry and carries the
 * new status to the positions.
 */
package app.receipt;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import dateformat.DateFormatter;
import app.group.User;
import app.helper.DbUtility;
import app.lock.LockManager;
import app.log.AppLogger;
import app.receipt.position.ReceiptPositionProcedures;
import app.product.Product;
import app.product.ProductType;
import app.settings3.ConstantsHolder;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import logging.ExceptionLogger;
import time.Clock;
import time.DateTime;
import app.time.DateTimeComparator;
import app.ui.helpers.AppUtils;

/**
 * Inherits from PendingTask the state holder that fromCursor fills with a Snapshot and that
 * execute reads for ChangedDateTimeUTC and IsChangedLocally. It also inherits toggleState(),
 * runAllPending() and isQueued(), which the methods below call.
 */
public class Receipt extends PendingTask {
    /**
     * Optional hook, null by default. Every call site casts it to SyncCallback, so anything stored
     * here must implement that type. createWithOrigin notifies it of new receipts, setStatus asks
     * it before a status change, and formatSignature asks it for signature text.
     */
    public static DbUtility eventListener = null;
    /**
     * Shared list of loaded Receipt instances, read and written only inside synchronized
     * (CACHE_LOCK). In this class entries are added by findById and createWithOrigin and removed
     * only by clearing the whole list. A receipt set to DELETED therefore stays cached, and
     * findById maps it to EMPTY.
     */
    public static final ArrayList CACHE = new ArrayList();
    public static final Object CACHE_LOCK = new Object();
    /**
     * Column order matters because fromCursor reads by index: index 0 must be ReceiptID, 17
     * ChangedDateTimeUTC, 18 IsChangedLocally, 25 ReceiptType and 34 ReceiptOrigin. Any query
     * whose cursor goes to fromCursor has to use this array. Adding a column means appending it
     * here and reading its new index there.
     */
    public static final String[] RECEIPT_COLUMNS = {"ReceiptID", "ReceiptDateTime", "ReceiptStatusID", "CustomerID", "ClosingStatus", "ReceiptNumber", "PosCount", "AmountSumDeposit", "AmountSumNet", "AmountSumGross", "PaymentMethod", "AmountGiven", "AmountChange", "TaxMode", "CertificateID", "Signature", "ChangedUserID", "ChangedDateTimeUTC", "IsChangedLocally", "CashboxName", "SignatureStatus", "InvoicePrintedQuantity", "CustomerNumber", "MemoText", "PaymentTransactionData", "ReceiptType", "CashboxID", "ReceiptIDExternal", "Remark", "ReceiptUUID", "ReferenceReceiptID", "AmountTip", "ContextData", "CreatedDateTimeUTC", "ReceiptOrigin"};
    /**
     * Used by createWithOrigin under receipt number handling mode 3 to decide whether the last
     * receipt's time and now differ, which resets the numbering. The comparison rule itself lives
     * in DateTimeComparator.
     */
    public static final DateTimeComparator NUMBER_COMPARATOR = DateTimeComparator.INSTANCE;
    /**
     * Sentinel returned by the lookups instead of null, with ID -1, type -1 and an empty UUID. It
     * is one shared instance with public mutable fields, so it must not be modified. Callers
     * detect it through receiptId == -1.
     */
    public static final Receipt EMPTY = new Receipt(-1L, -1, "", 0L, "", -1L, null, "");
    public final long cashboxId;
    public final String cashboxName;
    public long customerId;
    public String customerNumber;
    public double amountChange;
    public double amountGiven;
    public double amountSumDeposit;
    public double amountSumGross;
    public double amountSumNet;
    public double amountTip;
    public long certificateId;
    public long changedUserId;
    /**
     * Set to the current time by every stamping setter and by recalculate and setStatus, so it
     * records the last change as well as the receipt date. getChangedDateTime and getDueDate
     * return the same value.
     */
    public DateTime receiptDateTime;
    public Balance replacedReceipt;
    public long referenceReceiptId;
    public String receiptIdExternal;
    public int invoicePrintedQuantity;
    public Balance linkedReceipt;
    /**
     * Lazily parsed form of contextData. fromCursor and copy reset it to null so that
     * getContextJson parses the text again.
     */
    public JSONObject contextJson;
    public String contextData;
    public final long receiptId;
    public final long id; // the same as receiptId, under the name many callers use
    /**
     * Counts every position getPositions returns, canceled ones included, because isConsistent
     * compares it with that list's size.
     */
    public int posCount;
    public String memoText;
    public String remark;
    public final String receiptOrigin;
    /**
     * Stored as ClosingStatus 1 or 0. The unclosed queries select ClosingStatus=0, and
     * getLockStatus and isEditable treat a true value as not editable.
     */
    public boolean closingStatus;
    public int signatureStatus;
    public String receiptNumber;
    public int taxMode;
    public final int receiptType;
    public ReceiptStatus status;
    public final String receiptUuid;

    public String signature;
    public final DateTime createdDateTime;
    public String paymentMethod;
    public String paymentTransactionData;

    /**
     * Sets a default for everything not passed in: customer, certificate and changed user -1, tax
     * mode 1, status UNKNOWN, date now, strings empty. Mind the parameter mapping: origin becomes
     * cashboxName, receiptOrigin is the last argument, and id fills both receiptId and id.
     */
    public Receipt(long id, int type, String origin, long cashboxId, String uuid, long refReceiptId, final DateTime createdDateTime, final String receiptOrigin) {
        this.receiptNumber = "";
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.status = ReceiptStatus.UNKNOWN;
        this.customerId = -1;
        this.closingStatus = false;
        this.paymentMethod = "";
        this.taxMode = 1;
        this.certificateId = -1;
        this.signature = "";
        this.signatureStatus = -1;
        this.changedUserId = -1;
        this.invoicePrintedQuantity = 0;
        this.customerNumber = "";
        this.memoText = "";
        this.paymentTransactionData = "";
        this.receiptIdExternal = "";
        this.remark = "";
        this.linkedReceipt = null;
        this.replacedReceipt = null;
        this.contextJson = null;
        this.contextData = "";
        this.receiptId = id;
        this.id = id;
        this.receiptType = type;
        this.cashboxName = origin;
        this.cashboxId = cashboxId;
        this.receiptUuid = uuid;
        this.referenceReceiptId = refReceiptId;
        this.createdDateTime = createdDateTime;
        this.receiptOrigin = receiptOrigin;
    }

    /**
     * Linear scan of CACHE by ID under the lock. Unlike findById, it reports deleted receipts as
     * cached and never touches the database.
     */
    public static boolean isCached(long receiptId) {
        synchronized (CACHE_LOCK) {
            for (final Receipt receipt : (ArrayList<Receipt>) CACHE) {
                if (receipt.receiptId == receiptId) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reuses the given instance when it has the same ID, otherwise builds a new one
    public static Receipt fromCursor(Cursor cursor, Receipt build) {
        // The final fields (type, cashbox name and ID, UUID, reference ID, creation time, origin)
        // are read only when a new instance is needed. A reused instance keeps its own values, so
        // reload never refreshes them, and referenceReceiptId keeps its in-memory value too. NULL
        // columns fall back to -1, 0 or empty strings as each line shows.
        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
        if (build == null || build.receiptId != receiptId) {
            int receiptType = cursor.isNull(25) ? 0 : cursor.getInt(25);
            String cashboxName = cursor.isNull(19) ? "" : cursor.getString(19);
            // CashboxID is read as text and parsed, giving 0 when it is NULL or not a number.
            long cashboxId = Utility.parseLongOrDefault(0L, cursor.isNull(26) ? null : cursor.getString(26));
            String uuid = cursor.isNull(29) ? "" : cursor.getString(29);
            long referenceReceiptId = cursor.isNull(30) ? -1L : cursor.getLong(30);
            final DateTime createdDateTime = Utility.parseDateTimeDbUtc(cursor.isNull(33) ? null : cursor.getString(33), true);
            final String receiptOrigin = cursor.isNull(34) ? "" : cursor.getString(34);
            build = new Receipt(receiptId, receiptType, cashboxName, cashboxId, uuid, referenceReceiptId, createdDateTime, receiptOrigin);
        }
        build.receiptDateTime = Utility.parseDateTime(cursor.isNull(1) ? "" : cursor.getString(1), CashboxDbHelper.timestampMillisFormat, false);
        // A NULL status column is mapped through ReceiptStatus.fromCode as code 2.
        build.status = ReceiptStatus.fromCode(cursor.isNull(2) ? 2 : cursor.getInt(2));
        build.customerId = cursor.isNull(3) ? -1 : cursor.getLong(3);
        build.closingStatus = (cursor.isNull(4) ? 0 : cursor.getInt(4)) != 0;
        build.receiptNumber = cursor.isNull(5) ? "" : cursor.getString(5);
        build.posCount = cursor.isNull(6) ? 0 : cursor.getInt(6);
        build.amountSumDeposit = cursor.isNull(7) ? 0 : cursor.getDouble(7);
        build.amountSumNet = cursor.isNull(8) ? 0.0 : cursor.getDouble(8);
        build.amountSumGross = cursor.isNull(9) ? 0.0 : cursor.getDouble(9);
        build.paymentMethod = cursor.isNull(10) ? "" : cursor.getString(10);
        build.amountGiven = cursor.isNull(11) ? 0.0 : cursor.getDouble(11);
        build.amountChange = cursor.isNull(12) ? 0.0 : cursor.getDouble(12);
        build.taxMode = cursor.isNull(13) ? 0 : cursor.getInt(13);
        build.certificateId = cursor.isNull(14) ? -1 : cursor.getLong(14);
        build.signature = cursor.isNull(15) ? "" : cursor.getString(15);
        build.changedUserId = cursor.isNull(16) ? -1 : cursor.getLong(16);
        build.signatureStatus = cursor.isNull(20) ? 0 : cursor.getInt(20);
        build.invoicePrintedQuantity = cursor.isNull(21) ? 0 : cursor.getInt(21);
        build.customerNumber = cursor.isNull(22) ? "" : cursor.getString(22);
        build.memoText = cursor.isNull(23) ? "" : cursor.getString(23);
        build.paymentTransactionData = cursor.isNull(24) ? "" : cursor.getString(24);
        build.receiptIdExternal = cursor.isNull(27) ? "" : cursor.getString(27);
        build.remark = cursor.isNull(28) ? "" : cursor.getString(28);
        build.amountTip = cursor.isNull(31) ? 0.0 : cursor.getDouble(31);
        build.contextData = cursor.isNull(32) ? "" : cursor.getString(32);
        // Cleared so that getContextJson parses the freshly read contextData instead of returning
        // JSON from before.
        build.contextJson = null;
        // Restores the PendingTask state from IsChangedLocally (index 18, default 0) and
        // ChangedDateTimeUTC (index 17). execute writes these two back from snapshot.revision and
        // snapshot.stamp.
        build.state.set(new Snapshot(cursor.isNull(18) ? 0 : cursor.getInt(18), Utility.parseDateTimeDbUtc(cursor.isNull(17) ? null : cursor.getString(17), false)));
        return build;
    }

    /**
     * Resolves an ID to the shared instance. -1 gives EMPTY at once, and a cache hit gives the
     * cached object, or EMPTY if it is DELETED. A miss reads the row (deleted rows excluded),
     * caches the new object and returns it. A missing row gives EMPTY and is not cached, so the
     * next call queries again.
     */
    public static Receipt findById(long receiptId) {
        if (receiptId == -1) {
            return EMPTY;
        }
        synchronized (CACHE_LOCK) {
            Iterator iterator = CACHE.iterator();
            while (iterator.hasNext()) {
                Receipt receipt = (Receipt) iterator.next();
                if (receipt.receiptId == receiptId) {
                    return receipt.status == ReceiptStatus.DELETED ? EMPTY : receipt;
                }
            }
        }
        final String selection = aavax.xml.stream.a_2.m(receiptId, "ReceiptID=", " AND ReceiptStatusID<>").append(ReceiptStatus.DELETED).toString();
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", Receipt.RECEIPT_COLUMNS, selection, null, null, null, null);
        Receipt build;
        if (query.moveToFirst()) {
            build = fromCursor(query, null);
            // The database read runs outside the lock; the lock is taken again only for the add.
            synchronized (CACHE_LOCK) {
                CACHE.add(build);
            }
        } else {
            build = EMPTY;
        }
        query.close();
        return build;
    }

    /**
     * Returns, as Long values in ascending order, the IDs of this customer's unclosed receipts
     * with status code 2. Both values are bound as query arguments, and an empty list means none.
     * DBManager.cleanupCaches() runs first, as in most static queries here.
     */
    public static ArrayList getReceiptIdsForCustomer(long customerId) {
        final ArrayList list = new ArrayList<>();
        DBManager.cleanupCaches();
        final String[] receiptColumns = { "ReceiptID" };
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, "CustomerID=? AND ReceiptStatusID=? AND ClosingStatus=0", new String[] { Long.toString(customerId), Integer.toString(2) }, null, null, "ReceiptID ASC");
        try {
            while (query.moveToNext()) {
                list.add(query.isNull(0) ? -1L : query.getLong(0));
            }
        } catch (Throwable t) {
            if (query != null) {
                try {
                    query.close();
                }
                catch (Throwable exception) { t.addSuppressed(exception); }
            }
            throw t;
        }
        query.close();
        return list;
    }

    /**
     * Collects the distinct tax percentages (GROUP BY TaxPercentage) of non-deleted positions
     * whose receipt ID lies in the inclusive range from the first argument to receiptId. The first
     * argument serves only as that lower ID bound. A NULL percentage becomes 0.0, and the order is
     * whatever the grouped query yields.
     */
    public static ArrayList getTaxPercentages(long last_closing_run_id, long receiptId) {
        final ArrayList list = new ArrayList<>();
        DBManager.cleanupCaches();
        final String[] receiptPositionColumns = { "TaxPercentage" };
        final String selection = aavax.xml.stream.a_2.m(last_closing_run_id, "ReceiptID>=", " AND ReceiptID<=").append(receiptId).append(" AND Status<>").append(ReceiptStatus.DELETED).toString();
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("ReceiptPositions", receiptPositionColumns, selection, null, "TaxPercentage", null, null);
        if (query.moveToFirst()) {
            while (!query.isAfterLast()) {
                list.add(query.isNull(0) ? 0.0 : query.getDouble(0));
                query.moveToNext();
            }
        }
        query.close();
        return list;
    }

    /**
     * Counts receipts with exactly this external ID, deleted ones included. The value is quoted
     * with DatabaseUtils.sqlEscapeString before it goes into the selection.
     */
    public static long countByExternalId(String receiptIdExternal) {
        DBManager.cleanupCaches();
        final SQLiteDatabase checkedDatabase = CashboxDbHelper.getCheckedDatabase(false);
        final DateFormatter dotDateTimeSeconds = Utility.dotDateTimeSeconds;
        return DbUtility.queryCount(checkedDatabase, "Receipts", "ReceiptIDExternal=" + DatabaseUtils.sqlEscapeString(receiptIdExternal));
    }

    /**
     * Counts receipts with status code 2 inside the configured number range, NUMBER_RANGE_MIN_ID
     * to NUMBER_RANGE_MAX_ID. A userId of -1 drops the ChangedUserID filter and counts every user.
     */
    public static long countReceiptsForUser(long userId) {
        DBManager.cleanupCaches();
        final StringBuilder append = new StringBuilder("ReceiptID>=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
        final String selection = eu.elnerex.mapi.opi.ch.a_2.i(append.append(SettingKey.NUMBER_RANGE_MAX_ID.getLong()), (userId != -1) ? CommonUtils.concatWithLong(userId, " AND ChangedUserID=") : "", " AND ReceiptStatusID=2");
        return DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "Receipts", selection);
    }

    /**
     * Returns the first unclosed, non-deleted receipt in the number range that comes after the
     * given ID, or EMPTY. An ID outside the range restarts the search at the range start,
     * inclusive. Example with range 1000 to 1999: 500 gives ReceiptID>=1000, while 1200 gives
     * ReceiptID>1200; the lowest matching ID is then loaded through findById.
     */
    public static Receipt findNextUnclosed(long last_closing_run_id) {
        DBManager.cleanupCaches();
        long long1 = last_closing_run_id;
        if (long1 < SettingKey.NUMBER_RANGE_MIN_ID.getLong() || long1 > SettingKey.NUMBER_RANGE_MAX_ID.getLong()) {
            long1 = -1;
        }
        final String start = (long1 == -1) ? "ReceiptID>=" + SettingKey.NUMBER_RANGE_MIN_ID.getLong() : CommonUtils.concatWithLong(long1, "ReceiptID>");
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = aavax.xml.stream.a_2.o(start, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND ClosingStatus=0 AND ReceiptStatusID<>");
        final String selection = append.append(ReceiptStatus.DELETED).toString();
        // Ascending order with limit 1 picks the lowest matching ID.
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, selection, null, null, null, "ReceiptID ASC", "1");
        long n = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            n = query.getLong(0);
        }
        query.close();
        // n stays -1 when nothing matched, and findById(-1) returns EMPTY without a query.
        return findById(n);
    }

    /**
     * Wipes receipts, positions, position discounts and confirmations from both the database and
     * the caches, then writes one protocol entry with ID -1. Each table is emptied before its
     * cache. runAllPending() runs before the confirmation cache is evicted and that table is
     * deleted.
     */
    public static void deleteAll() {
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Receipts");
        synchronized (CACHE_LOCK) {
            CACHE.clear();
        }
        final String[] columnNames;
        columnNames = ReceiptPosition.columnNames;
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM ReceiptPositions");
        synchronized (ReceiptPosition.cacheLock) {
            ReceiptPosition.instances.clear();
            ReceiptPosition.recentReceiptIds.clear();
        }
        final String[] discountColumnNames = ReceiptPositionDiscount.DISCOUNT_COLUMNS;
        CashboxDbHelper.getCheckedDatabase(false).delete("ReceiptPositionDiscounts", null, null);
        synchronized (ReceiptPositionDiscount.discountLock) {
            ReceiptPositionDiscount.discounts.clear();
            ReceiptPositionDiscount.loadedReceiptIds.clear();
        }
        final DateTime minDate = ReceiptConfirmation.MIN_DATE;
        runAllPending();
        ReceiptConfirmation.CACHE.evictAll();
        CashboxDbHelper.getCheckedDatabase(false).delete("ReceiptConfirmations", null, null);
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.RECEIPT);
    }

    /**
     * Returns the non-deleted receipt with the highest ID in the number range, closed or not, or
     * EMPTY when the range holds none.
     */
    public static Receipt findLast() {
        DBManager.cleanupCaches();
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = new StringBuilder("ReceiptID>=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND ReceiptStatusID<>");
        final String selection = append.append(ReceiptStatus.DELETED).toString();
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, selection, null, null, null, "ReceiptID DESC", "1");
        long n = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            n = query.getLong(0);
        }
        query.close();
        return findById(n);
    }

    /**
     * Uses the same start rule as findNextUnclosed but sorts descending. It therefore returns the
     * unclosed, non-deleted receipt with the highest ID above the start, not the one just before
     * the given ID. Example with range 1000 to 1999 and unclosed IDs 1201 and 1350: an argument of
     * 1200 yields 1350.
     */
    public static Receipt findLastUnclosed(long last_closing_run_id) {
        DBManager.cleanupCaches();
        long long1 = last_closing_run_id;
        if (long1 < SettingKey.NUMBER_RANGE_MIN_ID.getLong() || long1 > SettingKey.NUMBER_RANGE_MAX_ID.getLong()) {
            long1 = -1;
        }
        final String start = (long1 == -1) ? "ReceiptID>=" + SettingKey.NUMBER_RANGE_MIN_ID.getLong() : CommonUtils.concatWithLong(long1, "ReceiptID>");
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = aavax.xml.stream.a_2.o(start, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND ClosingStatus=0 AND ReceiptStatusID<>");
        final String selection = append.append(ReceiptStatus.DELETED).toString();
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, selection, null, null, null, "ReceiptID DESC", "1");
        long n = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            n = query.getLong(0);
        }
        query.close();
        return findById(n);
    }

    /**
     * Returns only an ID, not a Receipt: the highest in-range ID whose status is PAYED_READONLY or
     * CANCELED and that is not closed, or -1.
     */
    public static long findLastPaidOrCanceledId() {
        DBManager.cleanupCaches();
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = new StringBuilder("ReceiptID>=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND (ReceiptStatusID=");
        final String status = ExceptionLogger.appendStatus(append.append(ReceiptStatus.PAYED_READONLY).append(" OR ReceiptStatusID="), ReceiptStatus.CANCELED, ") AND ClosingStatus=0");
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, status, null, null, null, "ReceiptID DESC", "1");
        long long1 = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            long1 = query.getLong(0);
        }
        query.close();
        return long1;
    }

    /**
     * Like findLastPaidOrCanceledId, but restricted to receipts last changed by the given user.
     * When dateIntervalEnum is not null, ReceiptDateTime must also fall within its interval, both
     * ends included by BETWEEN. user must not be null, since its userId is read directly.
     */
    public static long findLastPaidOrCanceledIdForUser(User user, DateIntervalEnum dateIntervalEnum) {
        String concatFive = "";
        if (dateIntervalEnum != null) {
            final DateTime start = dateIntervalEnum.getInterval().getStart();
            final DateTime end = dateIntervalEnum.getInterval().getEnd();
            // The interval ends are formatted with Utility.formatDateTimeMillis and quoted with
            // Utility.sqlEscape before they go into the BETWEEN clause on ReceiptDateTime.
            concatFive = CommonUtils.concatFive(" AND (ReceiptDateTime BETWEEN ", Utility.sqlEscape(Utility.formatDateTimeMillis(start)), " AND ", Utility.sqlEscape(Utility.formatDateTimeMillis(end)), ")");
        }
        DBManager.cleanupCaches();
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = new StringBuilder("ReceiptID>=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND ChangedUserID=");
        append.append(user.userId).append(" AND (ReceiptStatusID=").append(ReceiptStatus.PAYED_READONLY).append(" OR ReceiptStatusID=").append(ReceiptStatus.CANCELED).append(") AND ClosingStatus=0");
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, append.append(concatFive).toString(), null, null, null, "ReceiptID DESC", "1");
        long long1 = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            long1 = query.getLong(0);
        }
        query.close();
        return long1;
    }

    /**
     * Loads every OPEN, unclosed receipt in the number range, in ascending ID order, through
     * findById. Each result is therefore the shared cached instance, and newly read ones are added
     * to the cache. A NULL ID becomes an EMPTY entry in the list.
     */
    public static ArrayList getOpenReceipts() {
        final ArrayList list = new ArrayList<>();
        DBManager.cleanupCaches();
        final String[] receiptColumns = { "ReceiptID" };
        final StringBuilder append = new StringBuilder("ReceiptID>=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
        ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MAX_ID, append, " AND ReceiptStatusID=");
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, ExceptionLogger.appendStatus(append, ReceiptStatus.OPEN, " AND ClosingStatus=0"), null, null, null, "ReceiptID ASC");
        if (query.moveToFirst()) {
            while (!query.isAfterLast()) {
                list.add(findById(query.isNull(0) ? -1 : query.getLong(0)));
                query.moveToNext();
            }
        }
        query.close();
        return list;
    }

    /**
     * Counts unclosed, non-deleted receipts in the number range after the last closing run. The
     * run's receiptIdTo is resolved through findById, so a deleted or missing receipt gives EMPTY,
     * whose ID -1 makes counting start at the range start. Example with range 1000 to 1999:
     * receiptIdTo 1500 counts IDs 1501 to 1999, while a receiptIdTo outside the range counts from
     * 1000.
     */
    public static long countUnclosedSinceLastClosing() {
        DBManager.cleanupCaches();
        final DaldaFen byId = DaldaFen.findById(SettingKey.LAST_CLOSING_RUN_ID.getLong());
        long n = findById(byId.receiptIdTo).receiptId;
        if (n < SettingKey.NUMBER_RANGE_MIN_ID.getLong() || n > SettingKey.NUMBER_RANGE_MAX_ID.getLong()) {
            n = -1;
        }
        final ReceiptStatus deleted = ReceiptStatus.DELETED;
        if (n == -1) {
            final SQLiteDatabase checkedDatabase = CashboxDbHelper.getCheckedDatabase(false);
            final StringBuilder append = new StringBuilder("ReceiptID >= ");
            ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID <= ");
            return DbUtility.queryCount(checkedDatabase, "Receipts", append.append(SettingKey.NUMBER_RANGE_MAX_ID.getLong()).append(" AND ClosingStatus = 0 AND ReceiptStatusID <> ").append(deleted).toString());
        }
        return DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "Receipts", aavax.xml.stream.a_2.m(n, "ReceiptID > ", " AND ReceiptID <= ").append(SettingKey.NUMBER_RANGE_MAX_ID.getLong()).append(" AND ClosingStatus = 0 AND ReceiptStatusID <> ").append(deleted).toString());
    }

    /**
     * Maps the receipt type codes 0, 2 and 10 to 13 to localized labels; any other code gives the
     * placeholder -?-.
     */
    public static String getReceiptTypeLabel(int p0) {
        switch (p0) {
            case 10:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseIn);
            case 11:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseOut);
            case 12:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseMove);
            case 13:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseInventoryBooking);
            case 0:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptTypeSales);
            case 2:
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment);
        }
        return "-?-";
    }

    /**
     * Empties the receipt, position, position-discount and confirmation caches without touching
     * the database. runAllPending() runs before each cache is cleared, and later lookups read the
     * rows again.
     */
    public static void clearCaches() {
        runAllPending();
        synchronized (CACHE_LOCK) {
            CACHE.clear();
        }
        final String[] columnNames;
        columnNames = ReceiptPosition.columnNames;
        runAllPending();
        synchronized (ReceiptPosition.cacheLock) {
            ReceiptPosition.instances.clear();
            ReceiptPosition.recentReceiptIds.clear();
        }
        final String[] discountColumnNames = ReceiptPositionDiscount.DISCOUNT_COLUMNS;
        runAllPending();
        synchronized (ReceiptPositionDiscount.discountLock) {
            ReceiptPositionDiscount.discounts.clear();
            ReceiptPositionDiscount.loadedReceiptIds.clear();
        }
        final DateTime minDate = ReceiptConfirmation.MIN_DATE;
        runAllPending();
        ReceiptConfirmation.CACHE.evictAll();
    }

    /**
     * Creates a receipt whose origin is this cashbox's configured name; see createWithOrigin.
     */
    public static Receipt create(final int type, final String requester) {
        return createWithOrigin(type, SettingKey.CASHBOX_NAME.getString(), requester);
    }

    /**
     * Reserves the next entity ID, may reset the receipt number counter, draws the next number and
     * fills defaults. It then inserts the row, and only after that locks, caches, logs and
     * announces the receipt. The insert writes only ID, type, cashbox, UUID, number, status, date,
     * user and origin; no other column is part of it. If the insert fails, EMPTY is returned and
     * nothing is cached or locked.
     */
    public static Receipt createWithOrigin(final int type, final String origin, final String requester) {
        final long nextId = ConstantsHolder.SHARED.nextEntityId(EntityType.RECEIPT);
        if (LicenseManager.getLicensedCount() == 2) {
            // Reset the receipt number when the date of the last receipt differs, depending on the handling mode
            DateTime deviceIdentity = new DateTime(0L);
            // Reads the date of the newest receipt in the number range, deleted ones included.
            // With no row, or a value that cannot be parsed, the epoch value set above remains and
            // is compared as the last date.
            final String[] receiptColumns = { "ReceiptID", "ReceiptDateTime" };
            final StringBuilder append = new StringBuilder("ReceiptID>=");
            ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
            final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, append.append(SettingKey.NUMBER_RANGE_MAX_ID.getLong()).toString(), null, null, null, "ReceiptID DESC", "1");
            if (query.moveToFirst()) {
                try {
                    deviceIdentity = CashboxDbHelper.timestampMillisFormat.parse(query.isNull(1) ? null : query.getString(1));
                } catch (Exception ex) {
                    AppLogger.wtfTagged("Speedy", "Receipt creation: parse error of last ReceiptDateTime " + (query.isNull(1) ? "" : query.getString(1)) + ". " + ex.getClass() + " " + ex.getMessage());
                }
            }
            query.close();
            final DateTime currentTime = SystemClock2.getCurrentTime();
            // Mode 3 resets when NUMBER_COMPARATOR finds the two times different, and mode 4
            // resets when their getMillis() values differ at all. Any other mode never resets
            // here. A reset sets RECEIPT_NUMBER_NEXT to 1 and writes a protocol entry, marked
            // automatic, with the old and new value.
            final int int1 = SettingKey.RECEIPT_NUMBER_HANDLING.getInt();
            if (int1 != 3) {
                if (int1 == 4 && deviceIdentity.getMillis() != currentTime.getMillis()) {
                    final SettingKey receipt_NUMBER_NEXT = SettingKey.RECEIPT_NUMBER_NEXT;
                    final int int2 = receipt_NUMBER_NEXT.getInt();
                    receipt_NUMBER_NEXT.setInt(1);
                    final StringBuilder append2 = new StringBuilder();
                    final Resources resources = DbUtility.resources;
                    // The resource text takes $1 as the old next number and $2 as the new value 1.
                    append2.append(DbUtility.resolveResourceString(resources, R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(int2)).replace("$2", Integer.toString(1))).append(" (");
                    ProtocolEntry.log(0L, "", ExceptionLogger.appendResourceAndGet(resources, R.string.lbl_automatic, append2, ")"), EntityType.NONE);
                }
            } else if (Receipt.NUMBER_COMPARATOR.compare(deviceIdentity, currentTime) != 0) {
                final SettingKey receipt_NUMBER_NEXT2 = SettingKey.RECEIPT_NUMBER_NEXT;
                final int int3 = receipt_NUMBER_NEXT2.getInt();
                receipt_NUMBER_NEXT2.setInt(1);
                final StringBuilder append3 = new StringBuilder();
                final Resources resources2 = DbUtility.resources;
                append3.append(DbUtility.resolveResourceString(resources2, R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(int3)).replace("$2", Integer.toString(1))).append(" (");
                ProtocolEntry.log(0L, "", ExceptionLogger.appendResourceAndGet(resources2, R.string.lbl_automatic, append3, ")"), EntityType.NONE);
            }
        }
        final UUID randomUUID = UUID.randomUUID();
        final DateTime now = SystemClock2.getCurrentTime();
        // cashboxName always comes from CASHBOX_NAME, while origin goes into receiptOrigin. The
        // UUID is random per receipt, and the creation time is the current time tied to the system
        // clock.
        final Receipt receipt = new Receipt(nextId, type, SettingKey.CASHBOX_NAME.getString(), SettingKey.CASHBOX_ID.getLong(), randomUUID.toString(), -1, now.withClock(Clock.SYSTEM), origin);
        final SettingKey receipt_NUMBER_NEXT3 = SettingKey.RECEIPT_NUMBER_NEXT;
        // Takes the current counter value as this receipt's number and stores that value plus one.
        // Example: RECEIPT_NUMBER_NEXT 57 gives number 57 and leaves 58 for the next receipt. With
        // a formatting pattern set under license count 2, 57 goes through Utility.formatNumber,
        // and a null or empty result falls back to 57.
        final int int4 = receipt_NUMBER_NEXT3.getInt();
        receipt_NUMBER_NEXT3.setInt(int4 + 1);
        String receiptNumber;
        if (LicenseManager.getLicensedCount() == 2 && SettingKey.RECEIPT_NUMBER_FORMATTING.getString().length() > 0) {
            receiptNumber = Utility.formatNumber(int4, SettingKey.RECEIPT_NUMBER_FORMATTING.getString());
            if (receiptNumber == null || receiptNumber.length() <= 0) {
                receiptNumber = Integer.toString(int4);
            }
        }
        else {
            receiptNumber = Integer.toString(int4);
        }
        receipt.receiptNumber = receiptNumber;
        receipt.status = ReceiptStatus.OPEN;
        receipt.receiptDateTime = now;
        receipt.changedUserId = User.currentUser().userId;
        // A tax handling value of 0 is stored as tax mode 1, the same default the constructor
        // uses.
        receipt.taxMode = AppUtils.getTaxAlternativeHandling();
        if (receipt.taxMode == 0) {
            receipt.taxMode = 1;
        }
        Label_0697: {
            // When customers are handled, the first customer flagged as default, in
            // getAllCustomers order, becomes the receipt's customer. Otherwise customerId stays
            // -1.
            if (LicenseManager.getLicensedCount() != 0 && SettingKey.CUSTOMER_HANDLING.getInt() != 0) {
                for (final Customer next : (ArrayList<Customer>) Customer.getAllCustomers()) {
                    if (next.defaultCustomer) {
                        receipt.customerId = next.customerId;
                        receipt.customerNumber = next.customerNumber;
                        break Label_0697;
                    }
                }
            }
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("ReceiptID", receipt.receiptId);
        contentValues.put("ReceiptType", receipt.receiptType);
        contentValues.put("CashboxName", receipt.cashboxName);
        contentValues.put("CashboxID", receipt.cashboxId);
        contentValues.put("ReceiptUUID", receipt.receiptUuid);
        contentValues.put("ReceiptNumber", receipt.receiptNumber);
        contentValues.put("ReceiptStatusID", receipt.status.code);
        contentValues.put("ReceiptDateTime", receipt.receiptDateTime.format(CashboxDbHelper.timestampMillisFormat));
        contentValues.put("ChangedUserID", receipt.changedUserId);
        contentValues.put("ReceiptOrigin", receipt.receiptOrigin);
        // insert returns a negative value on failure. The receipt object is then dropped and EMPTY
        // is returned, with no lock taken and no cache entry.
        if (CashboxDbHelper.getCheckedDatabase(false).insert("Receipts", null, contentValues) < 0L) {
            AppLogger.wtfTagged("Speedy", "SQL error when inserting new receipt with ID " + receipt.receiptId + ". Cannot create receipt!");
            return Receipt.EMPTY;
        }
        AppLogger.debugSpeedy("Receipt with ID " + receipt.receiptId + " created and committed to DB!!");
        // The lock for the requester is requested only after the row exists. The receipt is then
        // marked through toggleState and added to the cache, so findById returns this instance
        // instead of reading the row again.
        LockManager.requestLockFor(requester, receipt, true, false);
        receipt.toggleState();
        synchronized (CACHE_LOCK) {
            CACHE.add(receipt);
        }
        final EntityType receipt2 = EntityType.RECEIPT;
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        ProtocolEntry.logCreated(nextId, sb.append(receipt.receiptNumber).toString(), receipt2);
        // The listener is notified through onCancel. Anything it throws is logged, and the created
        // receipt is still returned.
        final DbUtility eventListener = Receipt.eventListener;
        if (eventListener != null) {
            try {
                ((SyncCallback) eventListener).onCancel(receipt);
            }
            catch (Throwable t) {
                AppLogger.errorTagged("Speedy", "Receipt.create: onReceiptCreated listener crashed with " + String.valueOf(t.getClass()) + " " + t.getMessage());
            }
        }
        DBManager.cleanupCaches();
        return receipt;
    }

    /**
     * Adds a new position for a product without merging, passing no price level and no balance.
     */
    public final ReceiptPosition createPosition(Context context, User user, int posType, long productId, double quantity, Double price, boolean state) {
        return ReceiptPosition.createPosition(context, user, this.receiptId, posType, productId, quantity, price, null, null, true, state);
    }

    /**
     * Both bounds are inclusive. handOver returns the receipt unchanged when this is true.
     */
    public final boolean isInNumberRange() {
        return SettingKey.NUMBER_RANGE_MIN_ID.getLong() <= this.receiptId && this.receiptId <= SettingKey.NUMBER_RANGE_MAX_ID.getLong();
    }

    /**
     * Checks membership with CACHE.contains, which compares with equals. finishEditing switches
     * warehouse receipts to read-only only when this holds.
     */
    public final boolean isInCache() {
        synchronized (CACHE_LOCK) {
            return CACHE.contains(this);
        }
    }

    /**
     * Rebuilds posCount and the three sums from the positions, then stamps date and user and marks
     * the change. posCount counts every position, but only non-canceled ones add to the sums.
     * Example: quantity 2, sales price 10, deposit 0.5 and tax 20 give net 2*10+2*0.5=21, gross
     * 21*1.2=25.2 and deposit 2*0.5*1.2=1.2. A warehouse-product position without a balance is
     * given the product's balance, or WAREHOUSE_DEFAULT_ID when the product has none, unless that
     * is -1 too.
     */
    public final void recalculate() {
        this.posCount = 0;
        this.amountSumNet = 0.0;
        this.amountSumGross = 0.0;
        this.amountSumDeposit = 0.0;
        for (final ReceiptPosition byId : (ArrayList<ReceiptPosition>) this.getPositions()) {
            ++this.posCount;
            if (byId.status != ReceiptStatus.CANCELED) {
                this.amountSumNet += byId.quantity * byId.salesPricePerUnit + byId.quantity * byId.depositPricePerUnit;
                this.amountSumGross += byId.quantity * byId.salesPricePerUnit * (1.0 + byId.taxPercentage / 100.0) + byId.quantity * byId.depositPricePerUnit * (1.0 + byId.taxPercentage / 100.0);
                this.amountSumDeposit += byId.quantity * byId.depositPricePerUnit * (1.0 + byId.taxPercentage / 100.0);
                if (byId.productType == ProductType.PRODUCT_WITH_WAREHOUSE && byId.balanceId == -1) {
                    long balancesId;
                    if ((balancesId = Product.getById(byId.productId).balancesId) == -1) {
                        balancesId = SettingKey.WAREHOUSE_DEFAULT_ID.getLong();
                    }
                    if (balancesId != -1) {
                        ReceiptPositionProcedures.changeWarehouse(byId, balancesId);
                    }
                }
            }
        }
        // Swiss amounts are rounded to 0.05
        if (SettingKey.COUNTRY.getString().equals("CH")) {
            // Multiplying by 20, rounding and dividing again snaps to 0.05 steps. 25.23 becomes
            // 504.6, rounds to 505 and gives 25.25, while 25.22 becomes 504.4, rounds to 504 and
            // gives 25.20.
            this.amountSumNet = Math.round(this.amountSumNet * 20.0) / 20.0;
            this.amountSumGross = Math.round(this.amountSumGross * 20.0) / 20.0;
            this.amountSumDeposit = Math.round(this.amountSumDeposit * 20.0) / 20.0;
        }
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    /**
     * A real receipt of a warehouse type (10 to 13) is booked as PAYED_READONLY when it is
     * editable, without the consistency check, and is in the cache. Under price level mode 2 the
     * cached price level is reset to -1 for any receipt with a real ID.
     */
    public final void finishEditing() {
        if (this.receiptId != -1) {
            final int receiptType = this.receiptType;
            if (receiptType == 10 || receiptType == 11 || receiptType == 12 || receiptType == 13) {
                if (this.isEditable(false) && this.isInCache()) {
                    this.setStatus(ReceiptStatus.PAYED_READONLY);
                }
            }
            if (SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt() == 2) {
                DBManager.cachedPriceLevel = -1;
            }
        }
    }

    public final double getAmountChange() {
        return this.amountChange;
    }

    /**
     * Re-reads this receipt's row into this same instance through fromCursor. There is no status
     * filter, so a deleted row is loaded too; when the row is missing the fields stay unchanged.
     * The final fields and referenceReceiptId keep their current values.
     */
    public final void reload() {
        final SQLiteDatabase checkedDatabase = CashboxDbHelper.getCheckedDatabase(false);
        final StringBuilder sb = new StringBuilder("ReceiptID=");
        sb.append(this.receiptId);
        final Cursor cursor = checkedDatabase.query("Receipts", Receipt.RECEIPT_COLUMNS, sb.toString(), null, null, null, null);
        if (cursor.moveToFirst()) {
            fromCursor(cursor, this);
        }
        cursor.close();
    }

    public final double getAmountSumDeposit() {
        return this.amountSumDeposit;
    }

    /** Hands the receipt over to another user: it becomes that user's receipt (ChangedUserID). */
    public final void changeUser(final long userId) {
        // Unlike setChangedUser, it writes no protocol entry and leaves receiptDateTime alone.
        this.changedUserId = userId;
        toggleState();
    }

    /** Requests the lock for requester (not sticky) and gives the lock status that results. */
    public final int requestLock(final String requester) {
        LockManager.requestLockFor(requester, this, false, false);
        return getLockStatus(requester);
    }

    /**
     * Requests the lock under requester req_ui, only for a real, open, unclosed receipt. The flag
     * is passed on as the fourth argument of LockManager.requestLockFor.
     */
    public final void requestLock(final boolean b) {
        if (this.receiptId != -1 && this.status == ReceiptStatus.OPEN) {
            if (!this.closingStatus) {
                LockManager.requestLockFor("req_ui", this, false, b);
            }
        }
    }

    /**
     * Gross discount: for each non-canceled position, quantity times the gap between basePriceNet
     * and salesPricePerUnit, raised by the position's tax. Example: quantity 3, base 10, sales 8
     * and tax 10 give 3*2*1.1=6.6. A sales price above the base makes that term negative.
     */
    public final double getDiscountGross() {
        double n = 0.0;
        final Iterator iterator = this.getPositions().iterator();
        while (iterator.hasNext()) {
            final ReceiptPosition receiptPosition = (ReceiptPosition)iterator.next();
            if (receiptPosition.status != ReceiptStatus.CANCELED) {
                n += receiptPosition.quantity * (receiptPosition.basePriceNet - receiptPosition.salesPricePerUnit) * (1.0 + receiptPosition.taxPercentage / 100.0);
            }
        }
        return n;
    }

    /**
     * Values that Utility.compareDoubles finds equal change nothing. Otherwise the amount is
     * stored, date and user are stamped and the change is marked. setAmountGiven and setAmountTip
     * follow the same pattern.
     */
    public final void setAmountChange(final double amountChange) {
        if (Utility.compareDoubles(this.amountChange, amountChange) == 0) {
            return;
        }
        this.amountChange = amountChange;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    /**
     * Net counterpart of getDiscountGross without the tax factor; the same example gives 3*2=6.
     */
    public final double getDiscountNet() {
        double n = 0.0;
        final Iterator iterator = this.getPositions().iterator();
        while (iterator.hasNext()) {
            final ReceiptPosition receiptPosition = (ReceiptPosition)iterator.next();
            if (receiptPosition.status != ReceiptStatus.CANCELED) {
                n += receiptPosition.quantity * (receiptPosition.basePriceNet - receiptPosition.salesPricePerUnit);
            }
        }
        return n;
    }

    public final void setAmountGiven(double amountGiven) {
        if (Utility.compareDoubles(this.amountGiven, amountGiven) == 0) {
            return;
        }
        this.amountGiven = amountGiven;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    public double getAmountGiven() {
        return this.amountGiven;
    }

    public final void setAmountTip(final double amountTip) {
        if (Utility.compareDoubles(this.amountTip, amountTip) == 0) {
            return;
        }
        this.amountTip = amountTip;
        final DateTime currentTime = SystemClock2.getCurrentTime();
        this.receiptDateTime = currentTime;
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    /**
     * Amount kept from the customer: given minus change, rounded to 2 decimals. Example: given
     * 50.00 and change 12.35 give 37.65.
     */
    public final double getAmountPaid() {
        return Utility.roundTo(this.getAmountGiven() - this.amountChange, 2);
    }

    /**
     * An equal ID does nothing. Otherwise the old and new user names are logged in a protocol
     * entry before the ID is assigned. receiptDateTime is not touched.
     */
    public final void setChangedUser(final long changedUserId) {
        if (this.changedUserId == changedUserId) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        final String s = sb.append(this.receiptNumber).toString();
        final String name = User.findById(this.changedUserId).getName();
        final String name2 = User.findById(changedUserId).getName();
        ProtocolEntry.logWithResource(R.string.lbl_user, this.receiptId, s, name, name2, EntityType.RECEIPT);
        this.toggleState();
        this.changedUserId = changedUserId;
    }

    public double getAmountSumGross() {
        return this.amountSumGross;
    }

    /**
     * Switching the customer carries the new customer's tax mode, discounts, credit balance and
     * price levels over to the positions, then stamps and marks the receipt. The tax mode (1 or 2)
     * is applied only when alternative tax handling is on. id is the old customer's discount ID
     * and id2 the new one's: -2 removes all discounts, and a value of 0 or more is a real
     * discount. The protocol entry is written while customerId still holds the old value, so it
     * shows the old and new display names.
     */
    public final void setCustomer(final long customerId) {
        final long customerId2 = this.customerId;
        if (customerId2 == customerId) {
            return;
        }
        final long id = Customer.getById(customerId2).getDiscount().id;
        final Customer byId = Customer.getById(customerId);
        final long id2 = byId.getDiscount().id;
        if (SettingKey.TAX_ALTERNATIVE_HANDLING.getInt() != 0) {
            final int taxMode = byId.taxMode;
            if (taxMode == 1 || taxMode == 2) {
                this.setTaxMode(taxMode);
            }
        }
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        final String s = sb.append(this.receiptNumber).toString();
        final String displayName = Customer.getById(this.customerId).getDisplayName();
        final String displayName2 = Customer.getById(customerId).getDisplayName();
        final int lbl_customer = R.string.lbl_customer;
        final long receiptId = this.receiptId;
        final EntityType receipt = EntityType.RECEIPT;
        ProtocolEntry.logWithResource(lbl_customer, receiptId, s, displayName, displayName2, receipt);
        // A new discount of -2 removes every discount sub-position from every position, canceled
        // ones included.
        if (id2 == -2) {
            for (final ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) this.getPositions()) {
                final Iterator<ReceiptPositionDiscount> iterator2 = receiptPosition.getSubPositions().iterator();
                while (iterator2.hasNext()) {
                    ReceiptPositionProcedures.removeDiscountFor(receiptPosition, Discount.getById(iterator2.next().discountId));
                }
            }
        }
        else if (id != id2) {
            // Reached only when the discount IDs differ. Each non-canceled position loses the old
            // discount if it is a real one (0 or more) and receives the new one if active.
            // Example: old 5 and new 7 swap 5 for 7, while old -1 and new 7 only add 7.
            final Discount byId2 = Discount.getById(id);
            final Discount byId3 = Discount.getById(id2);
            for (final ReceiptPosition receiptPosition2 : (ArrayList<ReceiptPosition>) this.getPositions()) {
                if (receiptPosition2.status != ReceiptStatus.CANCELED) {
                    if (id >= 0L) {
                        ReceiptPositionProcedures.removeDiscountFor(receiptPosition2, byId2);
                    }
                    if (id2 >= 0L) {
                        ReceiptPositionProcedures.addDiscountIfActive(receiptPosition2, byId3);
                    }
                }
            }
        }
        // Customer credit positions are moved to the new customer's balance, found with
        // findByCustomer(customerId, true).
        for (final ReceiptPosition receiptPosition3 : (ArrayList<ReceiptPosition>) this.getPositions()) {
            if (receiptPosition3.productType == ProductType.CUSTOMER_CREDIT) {
                ReceiptPositionProcedures.changeWarehouse(receiptPosition3, Balance.findByCustomer(customerId, true).id);
            }
        }
        this.customerId = customerId;
        // The customer number is copied only when the licensed count is 2; otherwise it keeps its
        // previous value.
        if (LicenseManager.getLicensedCount() == 2) {
            this.customerNumber = byId.customerNumber;
        }
        // Positions without a manual price get a new price level. The customer is looked up
        // through findById of the position's receipt. This loop runs after customerId is assigned,
        // so it reads the new customer when this instance is the cached one.
        for (final ReceiptPosition receiptPosition4 : (ArrayList<ReceiptPosition>) this.getPositions()) {
            if (!receiptPosition4.manualPrice) {
                final Customer byId4 = Customer.getById(findById(receiptPosition4.receiptId).customerId);
                final Product byId5 = Product.getById(receiptPosition4.productId);
                final String posTextShort = receiptPosition4.getPosTextShort();
                final double quantity = receiptPosition4.quantity;
                final User currentUser = User.currentUser();
                ReceiptPositionProcedures.setPriceLevel(receiptPosition4, DBManager.findPriceLevel(byId4.groupId, byId4.customerId, currentUser.userGroupId, currentUser.userId, byId5, posTextShort, quantity));
            }
        }
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    public final double getAmountSumNet() {
        return this.amountSumNet;
    }

    /**
     * Equal text does nothing. Otherwise the value is stored, date and user are stamped and the
     * change is marked, with no protocol entry.
     */
    public final void setCustomerNumber(final String customerNumber) {
        if (this.customerNumber.equals(customerNumber)) {
            return;
        }
        this.customerNumber = customerNumber;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    /**
     * Like amountSumGross, but limited to non-canceled positions of posType 0. Sales and deposit
     * are each multiplied by 1 + tax/100.
     */
    public final double getRegularPositionsSumGross() {
        double n = 0.0;
        final Iterator iterator = this.getPositions().iterator();
        while (iterator.hasNext()) {
            final ReceiptPosition receiptPosition = (ReceiptPosition)iterator.next();
            if (receiptPosition.status != ReceiptStatus.CANCELED && receiptPosition.posType == 0) {
                n += receiptPosition.quantity * receiptPosition.salesPricePerUnit * (1.0 + receiptPosition.taxPercentage / 100.0) + receiptPosition.quantity * receiptPosition.depositPricePerUnit * (1.0 + receiptPosition.taxPercentage / 100.0);
            }
        }
        return n;
    }

    /**
     * Writes a protocol entry with the old and new memo before storing it; equal text does
     * nothing. handOver uses this to add its handover notes.
     */
    public final void setMemoText(final String memoText) {
        if (this.memoText.equals(memoText)) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        final String s = sb.append(this.receiptNumber).toString();
        ProtocolEntry.logWithResource(R.string.lbl_memoText, this.receiptId, s, this.memoText, memoText, EntityType.RECEIPT);
        this.memoText = memoText;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    public double getAmountTip() {
        return this.amountTip;
    }

    /**
     * An equal method does nothing. An empty method is read back as the cash label only by
     * getPaymentMethod(true); execute stores it empty.
     */
    public final void setPaymentMethod(final String paymentMethod) {
        final int b = this.paymentMethod.equals(paymentMethod) ? 1 : 0;
        if (b != 0) {
            return;
        }
        this.paymentMethod = paymentMethod;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    public final long getCashboxId() {
        return this.cashboxId;
    }

    /**
     * Unlike the other string setters, it tolerates a null current value, which always counts as
     * different.
     */
    public final void setPaymentTransactionData(final String paymentTransactionData) {
        final String paymentTransactionData2 = this.paymentTransactionData;
        if (paymentTransactionData2 == null || !paymentTransactionData2.equals(paymentTransactionData)) {
            this.paymentTransactionData = paymentTransactionData;
            this.receiptDateTime = SystemClock2.getCurrentTime();
            this.changedUserId = User.currentUser().userId;
            this.toggleState();
        }
    }

    public final String getCashboxName() {
        final String cashboxName = this.cashboxName;
        String cashboxName2;
        if (cashboxName == null) {
            cashboxName2 = "";
        }
        else {
            cashboxName2 = cashboxName;
        }
        return cashboxName2;
    }

    /**
     * Keeps at most the first 40 characters, so a 45-character ID loses its last 5. The change is
     * marked even when the value is the same, and date and user are not stamped.
     */
    public final void setReceiptIdExternal(final String receiptIdExternal) {
        if (receiptIdExternal.length() > 40) {
            this.receiptIdExternal = receiptIdExternal.substring(0, 40);
        }
        else {
            this.receiptIdExternal = receiptIdExternal;
        }
        this.toggleState();
    }

    /**
     * Empty contextData always gives null. Otherwise the text is parsed once and kept in
     * contextJson. Text that is not valid JSON gives null and is parsed again on the next call.
     */
    public final JSONObject getContextJson() {
        if (this.contextData.isEmpty()) {
            this.contextJson = null;
        }
        else if (this.contextJson == null) {
            try {
                this.contextJson = new JSONObject(this.contextData);
            }
            catch (JSONException ex) {
                this.contextJson = null;
            }
        }
        return this.contextJson;
    }

    /**
     * Same pattern as setMemoText: a protocol entry with the old and new remark, then store, stamp
     * and mark.
     */
    public final void setRemark(final String remark) {
        if (this.remark.equals(remark)) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        final String s = sb.append(this.receiptNumber).toString();
        ProtocolEntry.logWithResource(R.string.lbl_remark, this.receiptId, s, this.remark, remark, EntityType.RECEIPT);
        this.remark = remark;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        this.changedUserId = User.currentUser().userId;
        this.toggleState();
    }

    /**
     * Stores the signature and its status unconditionally. A certificateId of -1 keeps the
     * previous certificate.
     */
    public final void setSignature(final int signatureStatus, final long certificateId, final String signature) {
        this.signature = signature;
        this.signatureStatus = signatureStatus;
        if (certificateId != -1) {
            this.certificateId = certificateId;
        }
        this.toggleState();
    }

    /**
     * Changes the status only after three gates. An unchanged status returns info at once. An
     * inconsistent receipt gets one recalculate and is refused if still inconsistent. Finally the
     * listener may veto. Date and user are stamped before the listener runs and restored if it
     * vetoes or throws. On success the change is logged, stored and marked, and the positions are
     * updated.
     */
    public final Message2 setStatus(final ReceiptStatus status) {
        AppLogger.warn("Receipt.setStatus: set status to " + status);
        if (this.status == status) {
            return Message2.newInfo();
        }
        final boolean consistent = this.isConsistent();
        final long receiptId = this.receiptId;
        if (!consistent) {
            AppLogger.errorTagged("Speedy", "Receipt " + receiptId + " is inconsistent. Try to fix that...");
            this.recalculate();
            if (!this.isConsistent()) {
                AppLogger.errorTagged("Speedy", "Receipt " + receiptId + " is still inconsistent. Refuse status change!");
                final Message2 newError = Message2.newError();
                newError.setResource(R.string.txt_receiptInconsistent);
                return newError;
            }
        }
        final ReceiptStatus deleted = ReceiptStatus.DELETED;
        // Whether this is the newest receipt, so its number can be given back when deleted
        boolean b = false;
        // Only for deletion: finds the highest non-deleted ID in the range. If it equals this
        // receipt, b is set so the number can be given back further down.
        if (status == deleted) {
            DBManager.cleanupCaches();
            final String[] receiptColumns = { "MAX(ReceiptID)" };
            final StringBuilder append = new StringBuilder("ReceiptID>=");
            ExceptionLogger.appendKeyClause(SettingKey.NUMBER_RANGE_MIN_ID, append, " AND ReceiptID<=");
            final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColumns, append.append(SettingKey.NUMBER_RANGE_MAX_ID.getLong()).append(" AND ReceiptStatusID<>").append(deleted).toString(), null, null, null, "ReceiptID DESC", "1");
            if (query.moveToFirst() && (query.isNull(0) ? -1 : query.getLong(0)) == receiptId) {
                b = true;
            }
            query.close();
        }
        final DateTime receiptDateTime = this.receiptDateTime;
        this.receiptDateTime = SystemClock2.getCurrentTime();
        final long changedUserId = this.changedUserId;
        this.changedUserId = User.currentUser().userId;
        final DbUtility eventListener = Receipt.eventListener;
        Message2 resolve = null;
        if (eventListener != null) {
            try {
                // resolve is asked with the target status before anything is stored. A non-null
                // error result aborts the change and is returned as it is.
                resolve = ((SyncCallback) eventListener).resolve(this, status);
                if (resolve != null && resolve.isError()) {
                    AppLogger.debugSpeedy("Receipt.setStatus: eventListener.onBeforeReceiptStatusChanged returned error: " + resolve.text);
                    this.receiptDateTime = receiptDateTime;
                    this.changedUserId = changedUserId;
                    return resolve;
                }
            }
            catch (Throwable t) {
                // A throwing listener also aborts the change. The result is an internal error that
                // carries the exception's class and message.
                AppLogger.errorTagged("Speedy", "Receipt.setStatus: eventListener.onBeforeReceiptStatusChanged threw " + t.getClass().toString() + " " + t.getMessage());
                this.receiptDateTime = receiptDateTime;
                this.changedUserId = changedUserId;
                final Message2 newError2 = Message2.newError();
                newError2.setResource(R.string.txt_internalError);
                newError2.appendText(t.getClass().toString() + " " + t.getMessage());
                return newError2;
            }
        }
        final StringBuilder sb = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
        final String s = sb.append(this.receiptNumber).toString();
        // The old and new status labels are both read before this.status changes, for the protocol
        // entry.
        final ReceiptStatus status2 = this.status;
        final Context context = DbUtility.requireContext();
        final int labelResId = status2.labelResId;
        final String string = DbUtility.resolveResourceString(context.getResources(), labelResId);
        final Context context2 = DbUtility.requireContext();
        final int labelResId2 = status.labelResId;
        final String string2 = DbUtility.resolveResourceString(context2.getResources(), labelResId2);
        final int lbl_status = R.string.lbl_status;
        final long receiptId2 = this.receiptId;
        final EntityType receipt = EntityType.RECEIPT;
        ProtocolEntry.logWithResource(lbl_status, receiptId2, s, string, string2, receipt);
        this.status = status;
        this.toggleState();
        // Positions whose status has ordinal 1 or 2 take the receipt's new status; all others keep
        // their own.
        for (final ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) this.getPositions()) {
            switch (receiptPosition.status.ordinal()) {
                case 1:
                case 2:
                    ReceiptPositionProcedures.setPositionStatus(receiptPosition, status);
                    break;
            }
        }
        // Gives the number back: when the newest receipt is deleted and the counter is above 1,
        // the number is cleared and the counter lowered. Example: deleting newest receipt 57 with
        // counter 58 sets the counter to 57, so the next created receipt reuses 57. With a counter
        // of 1 nothing changes.
        if (status == ReceiptStatus.DELETED && b) {
            final SettingKey receipt_NUMBER_NEXT = SettingKey.RECEIPT_NUMBER_NEXT;
            if (receipt_NUMBER_NEXT.getInt() > 1) {
                this.receiptNumber = "";
                receipt_NUMBER_NEXT.setInt(receipt_NUMBER_NEXT.getInt() - 1);
                AppLogger.warnTagged("Speedy", "Receipt.setStatus: receipt was set to deleted. RECEIPT_NUMBER_NEXT was reduced.");
            }
        }
        if (SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt() == 2) {
            DBManager.cachedPriceLevel = -1;
        }
        // Errors have already returned above, so only a listener warning is passed back here.
        if (resolve != null && resolve.isWarningOrError()) {
            return resolve;
        }
        return Message2.newInfo();
    }

    public final DateTime getCreatedDateTime() {
        return this.createdDateTime;
    }

    /**
     * Acts only when the tax mode really changes and alternative tax handling is on; otherwise the
     * call does nothing. For the protocol entry, mode 2 maps to TAX_ALTERNATIVE_LABEL2 and any
     * other mode to LABEL1. Each position is then repriced with updatePriceForLevel and the new
     * mode, and recalculate rebuilds the sums.
     */
    public final void setTaxMode(final int taxMode) {
        if (this.taxMode != taxMode) {
            if (AppUtils.getTaxAlternativeHandling() != 0) {
                String label;
                if (this.taxMode == 2) {
                    label = SettingKey.TAX_ALTERNATIVE_LABEL2.getString();
                }
                else {
                    label = SettingKey.TAX_ALTERNATIVE_LABEL1.getString();
                }
                String label2;
                if (taxMode == 2) {
                    label2 = SettingKey.TAX_ALTERNATIVE_LABEL2.getString();
                }
                else {
                    label2 = SettingKey.TAX_ALTERNATIVE_LABEL1.getString();
                }
                final StringBuilder sb = new StringBuilder();
                ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, sb, " ");
                final String s = sb.append(this.receiptNumber).toString();
                ProtocolEntry.logWithResource(R.string.lbl_taxPercentage, this.receiptId, s, label, label2, EntityType.RECEIPT);
                this.taxMode = taxMode;
                final Iterator iterator = this.getPositions().iterator();
                while (iterator.hasNext()) {
                    ReceiptPositionProcedures.updatePriceForLevel((ReceiptPosition)iterator.next(), this.taxMode);
                }
                this.recalculate();
                this.receiptDateTime = SystemClock2.getCurrentTime();
                this.changedUserId = User.currentUser().userId;
                this.toggleState();
            }
        }
    }

    public final String getCustomerNumber() {
        final String customerNumber = this.customerNumber;
        String customerNumber2;
        if (customerNumber == null) {
            customerNumber2 = "";
        }
        else {
            customerNumber2 = customerNumber;
        }
        return customerNumber2;
    }

    /**
     * Stores jsonObject under key s in the parsed context, creating the context when there is
     * none. The serialized text is written back to contextData, and an empty result clears both
     * fields. The method does not call toggleState itself.
     */
    public final void updateContextData(final JSONObject jsonObject, final String s) {
        getContextJson();
        try {
            if (this.contextJson == null) {
                this.contextJson = new JSONObject();
                this.contextJson.put(s, jsonObject);
            }
            else {
                this.contextJson.put(s, jsonObject);
            }
        }
        catch (JSONException ex) {
            AppLogger.wtfException("ReceiptPosition.updateContextData: Could not add data to context.", ex);
        }
        if (this.contextJson != null && this.contextJson.length() > 0) {
            this.contextData = this.contextJson.toString();
        }
        else {
            this.contextJson = null;
            this.contextData = "";
        }
    }

    public final int getInvoicePrintedQuantity() {
        return this.invoicePrintedQuantity;
    }

    /**
     * A refused deletion is only logged. The caller gets no signal, and the status stays as it
     * was.
     */
    public final void delete() {
        final Message2 t0 = this.setStatus(ReceiptStatus.DELETED);
        if (t0.isError()) {
            AppLogger.errorTagged("Speedy", "Receipt.delete: could not set receipt status 'deleted'. " + t0.text);
        }
    }

    @Override
    public final String getLabel() {
        return this.getReceiptNumber();
    }

    /**
     * Returns 3 without asking LockManager for EMPTY, non-open or closed receipts; for the rest
     * LockManager decides. isEditable accepts only 3 for requester req_ui.
     */
    public final int getLockStatus(final String s) {
        if (this.receiptId != -1 && this.status == ReceiptStatus.OPEN) {
            if (!this.closingStatus) {
                final ArrayList stickyEntries = LockManager.stickyEntries;
                return LockManager.getLockStatus(this.getId(), s, EntityType.RECEIPT);
            }
        }
        return 3;
    }

    public final String getMemoText() {
        final String memoText = this.memoText;
        String memoText2;
        if (memoText == null) {
            memoText2 = "";
        }
        else {
            memoText2 = memoText;
        }
        return memoText2;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.RECEIPT;
    }

    @Override
    public final long getId() {
        return this.receiptId;
    }

    /**
     * b chooses the fallback for a null or empty method: the localized cash label when true, an
     * empty string when false.
     */
    public final String getPaymentMethod(final boolean b) {
        String string;
        if (this.paymentMethod != null && !this.paymentMethod.isEmpty()) {
            string = this.paymentMethod;
        }
        else if (b) {
            string = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodCash);
        }
        else {
            string = "";
        }
        return string;
    }

    public final String getPaymentTransactionData() {
        final String paymentTransactionData = this.paymentTransactionData;
        String paymentTransactionData2;
        if (paymentTransactionData == null) {
            paymentTransactionData2 = "";
        }
        else {
            paymentTransactionData2 = paymentTransactionData;
        }
        return paymentTransactionData2;
    }

    public final int getPosCount() {
        return this.posCount;
    }

    /**
     * Adds up the quantities of all non-canceled positions, so 2 and 1.5 give 3.5.
     */
    public final double getTotalQuantity() {
        double n = 0.0;
        final Iterator iterator = this.getPositions().iterator();
        while (iterator.hasNext()) {
            final ReceiptPosition receiptPosition = (ReceiptPosition)iterator.next();
            if (receiptPosition.status != ReceiptStatus.CANCELED) {
                n += receiptPosition.quantity;
            }
        }
        return n;
    }

    /**
     * Every position-based calculation in this class reads this list from
     * ReceiptPosition.listForReceipt(receiptId, false).
     */
    public final ArrayList<ReceiptPosition> getPositions() {
        return ReceiptPosition.listForReceipt(this.receiptId, false);
    }

    /**
     * Looks up this receipt's confirmation in the LruCache. The result is dereferenced, so the
     * cache must yield an instance for every key, with id -1 when none exists. In that case the
     * entry for referenceReceiptId is returned, unchecked.
     */
    public final ReceiptConfirmation getConfirmation() {
        final LruCache cache = ReceiptConfirmation.CACHE;
        final ReceiptConfirmation receiptConfirmation = (ReceiptConfirmation) cache.get(this.receiptId);
        if (receiptConfirmation.id != -1) {
            return receiptConfirmation;
        }
        return (ReceiptConfirmation) cache.get(this.referenceReceiptId);
    }

    public final String getReceiptIdExternal() {
        final String receiptIdExternal = this.receiptIdExternal;
        String receiptIdExternal2;
        if (receiptIdExternal == null) {
            receiptIdExternal2 = "";
        }
        else {
            receiptIdExternal2 = receiptIdExternal;
        }
        return receiptIdExternal2;
    }

    public final String getReceiptNumber() {
        final String receiptNumber = this.receiptNumber;
        String receiptNumber2;
        if (receiptNumber == null) {
            receiptNumber2 = "";
        }
        else {
            receiptNumber2 = receiptNumber;
        }
        return receiptNumber2;
    }

    public final String getReceiptOrigin() {
        return this.receiptOrigin;
    }

    /**
     * The map's keys are discount IDs and its values are lists of the ReceiptPositionDiscount
     * sub-positions carrying them. Only non-canceled, non-deleted positions count, taken in the
     * order set by sorting with BookingAmountExtractor. Any exception is logged, and the map
     * filled so far is returned.
     */
    public final HashMap getPositionsGroupedByTax() {
        final HashMap<Long, List> hashMap = new HashMap<Long, List>();
        try {
            final ArrayList list = this.getPositions();
            Collections.sort(list, Comparator.comparingDouble(new BookingAmountExtractor()));
            for (final ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) list) {
                final ReceiptStatus status = receiptPosition.status;
                if (status == ReceiptStatus.CANCELED || status == ReceiptStatus.DELETED) {
                    continue;
                }
                for (final ReceiptPositionDiscount receiptPositionDiscount : (ArrayList<ReceiptPositionDiscount>) receiptPosition.getSubPositions()) {
                    final long discountId = receiptPositionDiscount.discountId;
                    if (hashMap.containsKey(discountId)) {
                        Objects.requireNonNull(hashMap.get(discountId)).add(receiptPositionDiscount);
                    }
                    else {
                        final ArrayList<ReceiptPositionDiscount> list2 = new ArrayList<ReceiptPositionDiscount>();
                        list2.add(receiptPositionDiscount);
                        hashMap.put(discountId, list2);
                    }
                }
            }
        }
        catch (Exception ex) {
            AppLogger.warnException("Receipt.getPositionsGroupedByTax caught error: ", ex);
        }
        return hashMap;
    }

    /**
     * Writes every field except ReceiptID into the row with one UPDATE built as text. Strings pass
     * through Utility.sqlEscape and numbers go in as they are. ChangedDateTimeUTC and
     * IsChangedLocally come from the PendingTask snapshot. An SQLException is logged and not
     * rethrown.
     */
    @Override
    public final void execute() {
        try {
            final Snapshot snapshot = this.state.get();
            final StringBuilder sb = new StringBuilder("UPDATE Receipts SET  ReceiptDateTime='");
            sb.append(this.receiptDateTime.format(CashboxDbHelper.timestampMillisFormat));
            sb.append("', ReceiptStatusID=");
            sb.append(this.status.code);
            sb.append(", CustomerID=");
            sb.append(this.customerId);
            sb.append(", ClosingStatus=");
            sb.append(this.closingStatus ? "1" : "0");
            sb.append(", ReceiptNumber=");
            // getReceiptNumber and the other getters used below turn a null field into an empty
            // string before escaping.
            sb.append(Utility.sqlEscape(this.getReceiptNumber()));
            sb.append(", PosCount=");
            sb.append(this.posCount);
            sb.append(", AmountSumDeposit=");
            sb.append(this.amountSumDeposit);
            sb.append(", AmountSumNet=");
            sb.append(this.amountSumNet);
            sb.append(", AmountSumGross=");
            sb.append(this.amountSumGross);
            sb.append(", PaymentMethod=");
            // false keeps an empty payment method empty in the database instead of storing the
            // cash label.
            sb.append(Utility.sqlEscape(this.getPaymentMethod(false)));
            sb.append(", AmountGiven=");
            sb.append(this.amountGiven);
            sb.append(", AmountChange=");
            sb.append(this.amountChange);
            sb.append(", TaxMode=");
            sb.append(this.taxMode);
            sb.append(", CertificateID=");
            sb.append(this.certificateId);
            sb.append(", Signature=");
            sb.append(Utility.sqlEscape(this.getSignature()));
            sb.append(", ChangedUserID=");
            sb.append(this.changedUserId);
            sb.append(", ChangedDateTimeUTC='");
            sb.append(Utility.formatDateTimeMillisUtc(snapshot.stamp));
            sb.append("', IsChangedLocally=");
            sb.append(snapshot.revision);
            sb.append(", CashboxName=");
            sb.append(Utility.sqlEscape(this.getCashboxName()));
            sb.append(", SignatureStatus=");
            sb.append(this.signatureStatus);
            sb.append(", InvoicePrintedQuantity=");
            sb.append(this.invoicePrintedQuantity);
            sb.append(", CustomerNumber=");
            sb.append(Utility.sqlEscape(this.getCustomerNumber()));
            sb.append(", MemoText=");
            sb.append(Utility.sqlEscape(this.getMemoText()));
            sb.append(", PaymentTransactionData=");
            sb.append(Utility.sqlEscape(this.getPaymentTransactionData()));
            sb.append(", ReceiptType=");
            sb.append(this.receiptType);
            sb.append(", CashboxID=");
            sb.append(this.cashboxId);
            sb.append(", ReceiptIDExternal=");
            sb.append(Utility.sqlEscape(this.receiptIdExternal));
            sb.append(", Remark=");
            sb.append(Utility.sqlEscape(this.remark));
            sb.append(", ReceiptUUID=");
            sb.append(Utility.sqlEscape(this.receiptUuid));
            sb.append(", ReferenceReceiptID=");
            sb.append(this.referenceReceiptId);
            sb.append(", AmountTip=");
            sb.append(this.amountTip);
            sb.append(", ContextData=");
            sb.append(Utility.sqlEscape(this.contextData));
            sb.append(", CreatedDateTimeUTC='");
            sb.append(Utility.formatDateTimeMillisUtc(this.createdDateTime));
            sb.append("', ReceiptOrigin=");
            sb.append(Utility.sqlEscape(this.receiptOrigin));
            sb.append("  WHERE ReceiptID=");
            sb.append(this.receiptId);
            CashboxDbHelper.getCheckedDatabase(false).execSQL(sb.toString());
        }
        catch (SQLException ex) {
            AppLogger.wtfTagged("Speedy", "Receipt.saveToDB: " + String.valueOf(ex.getClass()) + "! " + ex.getMessage());
        }
    }

    public final String getRemark() {
        final String remark = this.remark;
        String remark2;
        if (remark == null) {
            remark2 = "";
        }
        else {
            remark2 = remark;
        }
        return remark2;
    }

    public final String getSignature() {
        final String signature = this.signature;
        String signature2;
        if (signature == null) {
            signature2 = "";
        }
        else {
            signature2 = signature;
        }
        return signature2;
    }

    /**
     * The signature text comes only from the listener's formatRange, given cashbox ID, certificate
     * ID, n and the signature. With no listener, or a null answer, it is empty.
     */
    public final String formatSignature(final int n) {
        String formatRange = "";
        if (eventListener != null) {
            final long certificateId = this.certificateId;
            final String signature = this.getSignature();
            final DbUtility eventListener = Receipt.eventListener;
            final long cashboxId = this.cashboxId;
            formatRange = ((SyncCallback) eventListener).formatRange(cashboxId, certificateId, n, signature);
        }
        if (formatRange == null) {
            formatRange = "";
        }
        return formatRange;
    }

    public final int getSignatureStatus() {
        return this.signatureStatus;
    }

    /**
     * Creates a fresh receipt of the same type, with a new ID, number and UUID. Its origin is
     * receiptOrigin, or cashboxName when that is empty, and s is the lock requester. Header fields
     * go through the setters, so each writes its own protocol entry; setCustomer runs while the
     * copy has no positions, so its position loops find nothing. If the new receipt is EMPTY,
     * nothing else happens and EMPTY is returned.
     */
    public final Receipt copy(final String s, final boolean b) {
        final String receiptOrigin = this.receiptOrigin;
        final String s2 = receiptOrigin.isEmpty() ? this.cashboxName : receiptOrigin;
        final Receipt x = createWithOrigin(this.receiptType, s2, s);
        final long receiptId = x.receiptId;
        if (receiptId != -1) {
            final StringBuilder sb = new StringBuilder();
            final Resources resources = DbUtility.resources;
            ExceptionLogger.appendResource(resources, R.string.lbl_receipt, sb, " ");
            ProtocolEntry.log(receiptId, sb.append(x.receiptNumber).toString(), DbUtility.resolveResourceString(resources, R.string.txt_receiptCopied).replace("$1", this.getReceiptNumber()).replace("$2", Utility.formatDateTimeOrNull(this.receiptDateTime, Utility.dotDateTimeMinutes, false)), EntityType.RECEIPT);
            x.setCustomer(this.customerId);
            x.setTaxMode(this.taxMode);
            x.setCustomerNumber(this.getCustomerNumber());
            x.setMemoText(this.getMemoText());
            x.setReceiptIdExternal(this.getReceiptIdExternal());
            x.setRemark(this.getRemark());
            x.referenceReceiptId = this.referenceReceiptId;
            x.toggleState();
            x.contextData = this.contextData;
            x.contextJson = null;
            for (final ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) this.getPositions()) {
                // Deleted positions are skipped unless their deleted marker is -2; canceled ones
                // are copied only when b is true.
                if ((receiptPosition.status == ReceiptStatus.DELETED && receiptPosition.getDeletedMarker() != -2) || (!b && receiptPosition.status == ReceiptStatus.CANCELED)) {
                    continue;
                }
                ReceiptPositionProcedures.copyPositionToReceipt(DbUtility.appContext, User.currentUser(), receiptPosition, x.receiptId);
            }
            // recalculate stamps the current user, so the source's changedUserId is put back
            // afterwards and marked.
            x.recalculate();
            x.changedUserId = this.changedUserId;
            x.toggleState();
        }
        return x;
    }

    public final int getTaxMode() {
        return this.taxMode;
    }

    /**
     * A receipt inside this cashbox's number range is returned unchanged. Otherwise its content
     * moves to a new copy, canceled positions included, along with the payment amounts and a
     * reference to this ID. This receipt then loses its positions and payment data and is booked
     * PAYED_READONLY. If that booking fails, the copy is deleted, the failure logged and an
     * exception thrown with the message. On success, both memos get a note naming the other
     * cashbox and receipt number.
     */
    public final Receipt handOver(String requester) throws Exception {
        if (this.isInNumberRange()) {
            return this;
        }
        final Receipt v = this.copy(requester, true);
        v.setAmountGiven(this.getAmountGiven());
        v.setAmountChange(this.amountChange);
        v.setAmountTip(this.getAmountTip());
        final long receiptId = this.receiptId;
        v.referenceReceiptId = receiptId;
        v.toggleState();
        // Positions are deleted one by one, and recalculate then rebuilds the sums from what
        // getPositions still returns, before the status change.
        final Iterator iterator2 = this.getPositions().iterator();
        while (iterator2.hasNext()) {
            ((ReceiptPosition) iterator2.next()).delete();
        }
        this.recalculate();
        this.setAmountGiven(0.0);
        this.setAmountChange(0.0);
        this.setAmountTip(0.0);
        this.setPaymentMethod("");
        this.setPaymentTransactionData("");
        final Message2 t0 = this.setStatus(ReceiptStatus.PAYED_READONLY);
        if (t0.isError()) {
            v.delete();
            final long n = receiptId;
            final Resources resources = DbUtility.resources;
            final int lbl_receipt = R.string.lbl_receipt;
            final String resolveResourceString = DbUtility.resolveResourceString(resources, lbl_receipt);
            final StringBuilder sb = new StringBuilder();
            sb.append(resolveResourceString);
            sb.append(" ");
            sb.append(this.getReceiptNumber());
            ProtocolEntry.log(n, sb.toString(), "Failed to copy and pay. " + t0.text, EntityType.RECEIPT);
            throw new Exception(t0.text);
        }
        String text = "";
        String string;
        if (this.getMemoText().length() > 0) {
            string = this.getMemoText() + "\n";
        }
        else {
            string = "";
        }
        final Resources resources2 = DbUtility.resources;
        final StringBuilder append = new StringBuilder().append(string);
        final int txt_receiptHandoverEmitted = R.string.txt_receiptHandoverEmitted;
        this.setMemoText(append.append(DbUtility.resolveResourceString(resources2, txt_receiptHandoverEmitted).replace("$1", v.getCashboxName()).replace("$2", v.getReceiptNumber())).toString());
        if (v.getMemoText().length() > 0) {
            text = v.getMemoText() + "\n";
        }
        final StringBuilder append2 = new StringBuilder().append(text);
        final String string2 = DbUtility.resolveResourceString(resources2, R.string.txt_receiptHandoverAdopted);
        final String receiptNumber = this.getReceiptNumber();
        v.setMemoText(append2.append(string2.replace("$1", this.getCashboxName()).replace("$2", receiptNumber)).toString());
        AppLogger.debugSpeedy("Copy receipt " + this.getReceiptNumber() + " (ID " + receiptId + ") from " + this.getCashboxName() + " to " + v.getCashboxName() + " (new receipt " + v.getReceiptNumber() + ", ID " + v.receiptId + ").");
        return v;
    }

    /**
     * True unless some non-canceled, non-deleted position of a voucher product has fewer vouchers
     * printed than its quantity, for example quantity 3 with 2 printed. Deposit vouchers are
     * checked the same way, but only when licensed and deposit handling is enabled.
     */
    public final boolean areVouchersPrinted() {
        final int licensedCount = LicenseManager.getLicensedCount();
        boolean b3 = true;
        final boolean b2 = licensedCount != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean();
        for (final ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) this.getPositions()) {
            final ReceiptStatus status = receiptPosition.status;
            final long productId = receiptPosition.productId;
            if (status != ReceiptStatus.CANCELED && status != ReceiptStatus.DELETED) {
                if (Product.getById(productId).printVoucher && receiptPosition.voucherPrintedQuantity < receiptPosition.quantity) {
                    b3 = false;
                }
                if (b2 && Product.getById(productId).printDepositVoucher && receiptPosition.depositVoucherPrintedQuantity < receiptPosition.quantity) {
                    b3 = false;
                }
            }
        }
        return b3;
    }

    /**
     * Returns false as soon as an OPEN position of posType 0 is a coupon or a customer credit. All
     * other positions are skipped with continue, and an empty or exhausted list gives true.
     */
    public final boolean hasNoOpenCouponPositions() {
        final Iterator iterator = this.getPositions().iterator();
        do {
            boolean b = true;
            if (iterator.hasNext()) {
                final ReceiptPosition obj = (ReceiptPosition)iterator.next();
                if (obj.status != ReceiptStatus.OPEN || obj.posType != 0) {
                    continue;
                }
                if (obj.productType != ProductType.COUPON) {
                    if (obj.productType != ProductType.CUSTOMER_CREDIT) {
                        continue;
                    }
                }
                b = false;
                return b;
            }
            return true;
        } while (true);
    }

    /**
     * Consistent means the stored posCount equals the number of positions listed now; a mismatch
     * is logged. setStatus uses this as its gate, and isEditable(true) requires it too.
     */
    public final boolean isConsistent() {
        if (this.posCount != this.getPositions().size()) {
            AppLogger.wtfTagged("Speedy", "Receipt ID " + this.receiptId + "(number " + this.getReceiptNumber() + ") is not consistent. Pos count wrong!");
            return false;
        }
        return true;
    }

    /**
     * Adds quantity to a matching editable position, or creates a new one. A match needs the same
     * posType, product, quantity unit, manual-price flag (whether n2 is given), price level and
     * text. It also needs a price within 1e-7 when n2 is given, the same warehouse for warehouse
     * products and exactly the expected discount set. A product with ID -1 yields
     * ReceiptPosition.find(-1, -1, false) and nothing is added.
     */
    public final ReceiptPosition createOrMergePositionFromProduct(final Context context, final User user, final int n, final Product product, final double quantity, final Double n2, final Balance balance, final boolean state) {
        final long productId = product.productId;
        if (productId == -1) {
            AppLogger.wtf("Receipt.createOrMergePositionFromProduct: called with invalid product.");
            return ReceiptPosition.find(-1, -1, false);
        }
        String s;
        if (product.textLong.length() > 0) {
            s = product.textLong;
        } else {
            s = product.textShort;
        }
        final boolean b = n2 != null;
        final Customer byId = Customer.getById(this.customerId);
        final User currentUser = User.currentUser();
        // findPriceLevel receives the quantity among its inputs, so the level can differ between
        // calls and is part of the match test.
        final int priceLevel = DBManager.findPriceLevel(byId.groupId, byId.customerId, currentUser.userGroupId, currentUser.userId, product, s, quantity);
        final Discount discount = Customer.getById(this.customerId).getDiscount();
        // Expected discount IDs are the customer's discount unless it is -1, then the product
        // group's unless it is -1 or -2. A customer discount of -2 leaves the list empty. Example:
        // customer 5 and group 7 give [5, 7], which a position with sub-discounts {5, 7} matches
        // and one with only {5} does not.
        final ArrayList<Long> list = new ArrayList<Long>();
        final long id = discount.id;
        if (id != -2) {
            if (id != -1) {
                list.add(id);
            }
            final long id2 = product.getGroup().id;
            if (id2 != -2 && id2 != -1) {
                list.add(id2);
            }
        }
        // Look for an existing position that matches in every respect and can still be edited
        final Iterator iterator = this.getPositions().iterator();
        ReceiptPosition receiptPosition;
        search: while (true) {
            if (!iterator.hasNext()) {
                receiptPosition = null;
                break;
            }
            receiptPosition = (ReceiptPosition) iterator.next();
            if (receiptPosition.posType != n || receiptPosition.productId != productId || !receiptPosition.getQuantityUnit().equals(product.getQuantityUnitOrDefault()) || receiptPosition.manualPrice != b || receiptPosition.priceLevel != priceLevel || receiptPosition.getSubPositions().size() != list.size()) {
                continue;
            }
            for (final ReceiptPositionDiscount subPosition : (ArrayList<ReceiptPositionDiscount>) receiptPosition.getSubPositions()) {
                if (!list.contains(Discount.getById(subPosition.discountId).id)) {
                    continue search;
                }
            }
            if (n2 != null && !(Math.abs(receiptPosition.salesPricePerUnit - n2.doubleValue()) < 1.0E-7) || !receiptPosition.getPosTextShort().equals(product.textLong.length() > 0 ? product.textLong : product.textShort)) {
                continue;
            }
            // For warehouse products the warehouse must equal the given balance, else the
            // product's balancesId, else WAREHOUSE_DEFAULT_ID.
            if (receiptPosition.productType == ProductType.PRODUCT_WITH_WAREHOUSE) {
                final long warehouseId = receiptPosition.balanceId;
                long id3;
                if (balance != null) {
                    id3 = balance.id;
                }
                else if ((id3 = product.balancesId) == -1) {
                    id3 = SettingKey.WAREHOUSE_DEFAULT_ID.getLong();
                }
                if (warehouseId != id3) {
                    continue;
                }
            }
            // A full match that is not editable is passed over, and the search goes on.
            if (receiptPosition.isEditable()) {
                break;
            }
        }
        if (receiptPosition == null) {
            receiptPosition = ReceiptPosition.createPosition(context, user, this.receiptId, n, product.productId, quantity, n2, priceLevel, balance, true, state);
        }
        else {
            // snapshot() is called before the quantity change. The new quantity is old plus added,
            // so 2 plus 1 gives 3.
            receiptPosition.snapshot();
            ReceiptPositionProcedures.changeQuantity(receiptPosition, receiptPosition.quantity + quantity, true);
        }
        // Price level mode 1 resets the cached level after each add; mode 2 resets it in
        // finishEditing and setStatus instead.
        if (SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt() == 1) {
            DBManager.cachedPriceLevel = -1;
        }
        return receiptPosition;
    }

    /**
     * Editable means a real, OPEN, unclosed receipt whose lock status for req_ui is 3. b true also
     * requires isConsistent, while b false skips that check, since b ^ true is !b.
     */
    public final boolean isEditable(final boolean b) {
        return this.receiptId != -1 && this.status == ReceiptStatus.OPEN && !this.closingStatus && (b ^ true || this.isConsistent()) && this.getLockStatus("req_ui") == 3;
    }

    // ---- the same operations under the names other callers use ----

    public final boolean checkPaid(boolean b) {
        return isEditable(b);
    }

    /**
     * Books the receipt as paid with the given amount; when the status change fails the receipt
     * stays OPEN.
     */
    public final void pay(double amountGiven) {
        // setAmountGiven runs first and is not undone, so a refused status change leaves the new
        // amount on the still OPEN receipt. The Message2 from setStatus is dropped.
        setAmountGiven(amountGiven);
        setStatus(ReceiptStatus.PAYED_READONLY);
    }

    public static Receipt getById(long receiptId) {
        return findById(receiptId);
    }

    public static Receipt getLast() {
        return findLast();
    }

    public static String getTypeName(int type) {
        return getReceiptTypeLabel(type);
    }

    public static ArrayList getIdsByCustomer(long customerId) {
        return getReceiptIdsForCustomer(customerId);
    }

    public static long countUnclosed() {
        return countUnclosedSinceLastClosing();
    }

    public static long getLastIdForUser(User user, DateIntervalEnum dateIntervalEnum) {
        return findLastPaidOrCanceledIdForUser(user, dateIntervalEnum);
    }

    public final String getMemo() {
        return getMemoText();
    }

    public final void setMemo(final String memoText) {
        setMemoText(memoText);
    }

    public final long getReceiptId() {
        return getId();
    }

    public final void setChangedUserId(final long changedUserId) {
        setChangedUser(changedUserId);
    }

    public final void setCustomerId(final long customerId) {
        setCustomer(customerId);
    }

    public final double getTipAmount() {
        return getAmountTip();
    }

    public final Receipt createCopy(final String requester, final boolean b) {
        return copy(requester, b);
    }

    public final void save() {
        execute();
    }

    public final void store() {
        execute();
    }

    public final void putContextData(final JSONObject jsonObject, final String s) {
        updateContextData(jsonObject, s);
    }

    public final JSONObject getContextData() {
        return getContextJson();
    }

    public final boolean isNumberInRange() {
        return isInNumberRange();
    }

    public static final String[] COLUMNS = RECEIPT_COLUMNS;

    /**
     * Same as findNextUnclosed: the first unclosed receipt after the given ID, or EMPTY.
     */
    public static Receipt getNext(long receiptId) {
        return findNextUnclosed(receiptId);
    }

    /**
     * Same as findLastUnclosed, which returns the newest unclosed receipt above the given ID.
     */
    public static Receipt getPrevious(long receiptId) {
        return findLastUnclosed(receiptId);
    }

    /**
     * Same as findLastPaidOrCanceledId: the highest unclosed ID that is paid or canceled, or -1.
     */
    public static long getLastOpenId() {
        return findLastPaidOrCanceledId();
    }

    /**
     * The int user ID is widened to long, and -1 counts every user.
     */
    public static long countReceiptsFrom(int userId) {
        return countReceiptsForUser(userId);
    }

    public static boolean isLoaded(long receiptId) {
        return isCached(receiptId);
    }

    /**
     * Returns only OPEN, unclosed receipts, the list from getOpenReceipts.
     */
    public static ArrayList loadAll() {
        return getOpenReceipts();
    }

    /**
     * The flag is ignored; the result is the same list as loadAll.
     */
    public static ArrayList loadOpen(boolean b) {
        return getOpenReceipts();
    }

    // -1 when no receipt holds this external ID
    public static long getIdByExternalId(String receiptIdExternal) {
        // The value is bound as an argument and deleted receipts are included. With several
        // matches the lowest ID is returned.
        DBManager.cleanupCaches();
        final Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", new String[] { "ReceiptID" }, "ReceiptIDExternal=?", new String[] { receiptIdExternal }, null, null, "ReceiptID ASC", "1");
        long n = -1;
        if (query.moveToFirst() && !query.isNull(0)) {
            n = query.getLong(0);
        }
        query.close();
        return n;
    }

    public final ReceiptPosition addNewPosition(Context context, User user, int posType, long productId, double quantity, Double price, boolean state) {
        return createPosition(context, user, posType, productId, quantity, price, state);
    }

    public final ReceiptPosition addPosition(Context context, User user, int posType, long productId, double quantity, Double price, boolean state) {
        return createPosition(context, user, posType, productId, quantity, price, state);
    }

    public final ReceiptPosition addOrMergePosition(Context context, User user, int n, Product product, double quantity, Double price, Balance balance, boolean state) {
        return createOrMergePositionFromProduct(context, user, n, product, quantity, price, balance, state);
    }

    public final void applyAutoPayment() {
        finishEditing();
    }

    /** Ends the editing and releases the lock its holder took on this receipt. */
    public final void finish() {
        // finishEditing runs before the lock is looked up. The revoke uses the requester stored
        // with the lock found, not req_ui as release does.
        finishEditing();
        LockManager.findLock(EntityType.RECEIPT, this.receiptId)
                .ifPresent(lock -> LockManager.revokeLock(this.receiptId, lock.requester, this.getLabel(), EntityType.RECEIPT));
    }

    public final Receipt copyAndPay(String requester) throws Exception {
        return handOver(requester);
    }

    /**
     * Same as recalculate, which also stamps date and user and marks the change.
     */
    public final void updateCachedSums() {
        recalculate();
    }

    public final int getDeviceStatus(String requester) {
        return getLockStatus(requester);
    }

    public final int getIntAttribute(String requester) {
        return getLockStatus(requester);
    }

    public final int getIntValue(String requester) {
        return getLockStatus(requester);
    }

    public final void requestUiUpdate(boolean b) {
        requestLock(b);
    }

    public final void updateLockState(boolean b) {
        requestLock(b);
    }

    public final void release() {
        // Revokes only under the requester req_ui, the one that requestLock(boolean) uses.
        LockManager.revokeLock(this.receiptId, "req_ui", this.getLabel(), EntityType.RECEIPT);
    }

    // description of whoever holds the lock on this receipt, "" when there is none
    public final String getLockHolder() {
        return LockManager.findLock(EntityType.RECEIPT, this.receiptId).map(lock -> lock.description).orElse("");
    }

    public final String getLockOwner() {
        return getLockHolder();
    }

    public final boolean isWritable(boolean b) {
        return isEditable(b);
    }

    public final boolean isFromThisCashbox() {
        return isInNumberRange();
    }

    public final boolean isDepositCovered() {
        return areVouchersPrinted();
    }

    public final boolean isDirty() {
        return isQueued();
    }

    public final void markUnpaid() {
        // Returns to OPEN through setStatus, so the same consistency gate and listener veto apply;
        // the result message is dropped.
        setStatus(ReceiptStatus.OPEN);
    }

    public final ReceiptConfirmation getCacheEntry() {
        return getConfirmation();
    }

    public final DateTime getReceiptDateTime() {
        return this.receiptDateTime;
    }

    public final DateTime getChangedDateTime() {
        // There is no separate change-time field; receiptDateTime, stamped by most setters, serves
        // as the change time.
        return this.receiptDateTime;
    }

    public final DateTime getDueDate() {
        return this.receiptDateTime;
    }

    public final ReceiptStatus getStatus() {
        return this.status;
    }

    public final ReceiptStatus getState() {
        return this.status;
    }

    public final String getExternalReference() {
        return getReceiptIdExternal();
    }

    public final String getRemarkData() {
        return getRemark();
    }

    public final String getPrintData(int n) {
        return formatSignature(n);
    }

    public final String getSignatureText(int n) {
        return formatSignature(n);
    }

    public final HashMap getPositionsByTax() {
        return getPositionsGroupedByTax();
    }

    public final HashMap groupPositionsByTax() {
        return getPositionsGroupedByTax();
    }

    public final double getRoundedDifference() {
        // Returns getAmountPaid: given minus change, rounded to 2 decimals.
        return getAmountPaid();
    }

    public final double getSumDiscountedNet() {
        return getDiscountNet();
    }

    public final double sumDiscountedNet() {
        return getDiscountNet();
    }

    public final double getSumGross() {
        return getAmountSumGross();
    }

    /** The gross of the positions that may receive no discount (their product's discount is -2). */
    public final double getNonDiscountableSum() {
        // Uses each position's getTotal and skips canceled positions.
        double sum = 0.0;
        for (ReceiptPosition position : getPositions()) {
            if (position.status != ReceiptStatus.CANCELED && Product.getById(position.productId).getDiscount().id == -2L) {
                sum += position.getTotal();
            }
        }
        return sum;
    }

    public final double getSumGrossAmount() {
        return getAmountSumGross();
    }

    public final double getTotal() {
        return getAmountSumGross();
    }

    public final double sumNonDepositGross() {
        // Gross without deposit, taken from the stored sums; with the recalculate example, 25.2
        // minus 1.2 gives 24.0.
        return this.amountSumGross - this.amountSumDeposit;
    }

    public final double sumQuantity() {
        return getTotalQuantity();
    }

    public final void setTipAmount(double amountTip) {
        setAmountTip(amountTip);
    }

    public final void setChange(double amountChange) {
        setAmountChange(amountChange);
    }

    /**
     * Same as setPaymentTransactionData, including its null-tolerant comparison.
     */
    public final void setPaymentNote(String paymentTransactionData) {
        setPaymentTransactionData(paymentTransactionData);
    }
}
