/*
 * Synchronises one kind of cashbox record with a server, chosen by the syncType code given to the
 * constructor (0 to 9, with any other value handled as users). A round first calls
 * buildJsonPayload, which gathers up to 100 locally changed records into a clientData array. When
 * isSupported allows it, the payload also asks for server rows with a selectLimit of 100, and
 * pendingCount records how many local changes were left over. sendRequest then merges each
 * returned serverData row into local storage when its ChangedDateTimeUTC passes a comparison with
 * the local copy, and writes the server's counters into the SyncState named by getLabel.
 * Table-backed kinds use SQLite cursors and ContentValues inside a locked transaction, while the
 * other kinds go through cached entity objects and their setters. clearState flags every record of
 * the kind as changed so that later rounds upload the whole set again.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ItemStatus;
import app.async.SystemClock2;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import logging.ExceptionLogger;
import app.files2.Utility;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Balance;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import enums.BarcodeTypes;
import app.ui.helpers.AppUtils;

/**
 * Every override below branches on syncType with the same numbering. A new kind therefore needs a
 * case in each switch; without one it silently falls into the default branch and behaves as users.
 */
public final class SyncTask extends CashboxUtils {
    /**
     * Fixed for the instance's lifetime. The codes are: 0 receipt positions, 1 balances, 2 closing
     * runs, 3 customer groups, 4 customers, 5 discounts, 6 receipt position discounts, 7 receipts,
     * 8 time record tasks and 9 time records. Any other value selects users, as the switches show.
     */
    public final int syncType;
    /**
     * Written by the payload builder for the kind, which resets it to 0 first, and read back by
     * the matching sync method as remainingToSend. It therefore only means something when
     * buildJsonPayload ran on this same instance before sendRequest. It stays 0 whenever
     * countRemaining was false.
     */
    public int pendingCount;

    /**
     * No range check is made, so an unknown code is accepted and treated as users by every switch.
     */
    public SyncTask(int syncType) {
        this.syncType = syncType;
    }

    /**
     * Returns the key that ties this kind to its progress record. Each sync method uses the same
     * literal both for tracker.getState and for finding its block in statsPayload, so the strings
     * here and there must stay identical. Example: syncType 6 gives sd_receiptposdiscounts, while
     * 10 or -1 fall through to sd_users.
     */
    @Override
    public final String getLabel() {
        switch (this.syncType) {
            case 0:
                return "sd_receiptpos";
            case 1:
                return "sd_balances";
            case 2:
                return "sd_closingruns";
            case 3:
                return "sd_customergroups";
            case 4:
                return "sd_customers";
            case 5:
                return "sd_discounts";
            case 6:
                return "sd_receiptposdiscounts";
            case 7:
                return "sd_receipts";
            case 8:
                return "sd_timerecordtasks";
            case 9:
                return "sd_timerecords";
            default:
                return "sd_users";
        }
    }

    /**
     * Decides whether the payload asks the server for rows, adding serverData, selectLimit,
     * determineRemaining and, where built, selectCond. Each kind reads one direction setting and
     * hands its int to AppUtils.isTaxModeOne. The four receipt-related kinds share
     * SERVICE_SYNC_DIR_RECEIPTS, balances read the products setting, customer groups and customers
     * read the customers setting, and the time record kinds and users read the users setting.
     */
    @Override
    public final boolean isSupported() {
        switch (this.syncType) {
            case 0:
            case 2:
            case 6:
            case 7:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getInt());
            case 1:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt());
            case 3:
            case 4:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getInt());
            // Discounts depend on two settings. Either the products or the customers setting
            // passing isTaxModeOne is enough for discounts to be requested from the server.
            case 5:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt())
                        || AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getInt());
            case 8:
            case 9:
            default:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_USERS.getInt());
        }
    }

    /**
     * Same grouping of kinds and settings as isSupported, but each setting is tested with
     * AppUtils.isTaxModeTwo. Every builder except the time records one calls this to decide
     * whether local changed records go into clientData at all. When it returns false, no local
     * rows are read and pendingCount stays 0.
     */
    @Override
    public final boolean isReady() {
        switch (this.syncType) {
            case 0:
            case 2:
            case 6:
            case 7:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getInt());
            case 1:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt());
            case 3:
            case 4:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getInt());
            // As in isSupported, discounts pass when either the products or the customers setting
            // passes, here via isTaxModeTwo.
            case 5:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt())
                        || AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getInt());
            case 8:
            case 9:
            default:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_USERS.getInt());
        }
    }

    /**
     * Dispatches to the builder for syncType. The caller's list receives one entry per record
     * placed in clientData. For table kinds this is a tracking object built from the row key
     * (ReceiptPositionSyncEntity, ChangedFlagUpdater or ReceiptDiscountSyncEntity); for object
     * kinds it is the entity itself. countRemaining asks for a local leftover count and for the
     * server's determineRemaining flag. A null result means the builder caught and logged an
     * exception.
     */
    @Override
    public final JSONObject buildJsonPayload(ArrayList list, boolean countRemaining) {
        switch (this.syncType) {
            case 0:
                return buildReceiptPositionsPayload(list, countRemaining);
            case 1:
                return buildBalancesPayload(list, countRemaining);
            case 2:
                return buildClosingRunsPayload(list, countRemaining);
            case 3:
                return buildCustomerGroupsPayload(list, countRemaining);
            case 4:
                return buildCustomersPayload(list, countRemaining);
            case 5:
                return buildDiscountsPayload(list, countRemaining);
            case 6:
                return buildReceiptPosDiscountsPayload(list, countRemaining);
            case 7:
                return buildReceiptsPayload(list, countRemaining);
            case 8:
                return buildTimeRecordingTasksPayload(list, countRemaining);
            case 9:
                return buildTimeRecordsPayload(list, countRemaining);
            default:
                return buildUsersPayload(list, countRemaining);
        }
    }

    /**
     * Reads at most 100 ReceiptPositions rows with IsChangedLocally = -1 and turns each into a
     * JSON row keyed by the server's column names. No ORDER BY is passed, so the page holds
     * whichever flagged rows SQLite returns first. Every index read below follows the order of
     * ReceiptPosition.columnNames, so reordering that array shifts all of them.
     */
    private JSONObject buildReceiptPositionsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            // Reset before anything else. A count from an earlier call on this instance then
            // cannot reach remainingToSend when this call skips the local part.
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                // The limit string 100 becomes the SQL LIMIT. It is the same page size as the
                // selectLimit sent to the server and the threshold used by the limit checks in the
                // sync methods.
                Cursor cursor = db.query("ReceiptPositions", ReceiptPosition.columnNames, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
                int count = 0;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // A null key becomes -1 in both the tracking object and the JSON row. IDs
                        // travel as decimal strings rather than JSON numbers; for example,
                        // position 42 is sent as "42".
                        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                        long posId = cursor.isNull(1) ? -1L : cursor.getLong(1);
                        ReceiptPositionSyncEntity listObj = new ReceiptPositionSyncEntity(receiptId, posId);
                        listObj.onProgress(0);
                        list.add(listObj);
                        JSONObject row = new JSONObject();
                        row.putOpt("ReceiptID", Long.toString(receiptId));
                        row.putOpt("ReceiptPosID", Long.toString(posId));
                        // Integer columns fall back to 0 and text columns to an empty string.
                        // putOpt skips a null value, so without these fallbacks a null column
                        // would simply disappear from the row.
                        row.putOpt("PosType", cursor.isNull(2) ? 0 : cursor.getInt(2));
                        row.putOpt("Status", cursor.isNull(3) ? 0 : cursor.getInt(3));
                        row.putOpt("SortIndex", cursor.isNull(4) ? 0 : cursor.getInt(4));
                        row.putOpt("PosTextShort", cursor.isNull(5) ? "" : cursor.getString(5));
                        row.putOpt("MemoText", cursor.isNull(6) ? "" : cursor.getString(6));
                        row.putOpt("ProductID", Long.toString(cursor.isNull(7) ? -1L : cursor.getLong(7)));
                        row.putOpt("ProductGroupID", Long.toString(cursor.isNull(8) ? -1L : cursor.getLong(8)));
                        // Doubles are sent as text rounded to six decimal places by
                        // Utility.formatRounded with sixDecimalFormat. The download side in
                        // syncReceiptPositions reads them back with optDouble, which also converts
                        // numeric strings.
                        row.putOpt("Quantity", Utility.formatRounded(cursor.isNull(9) ? 0.0d : cursor.getDouble(9), 6, Utility.sixDecimalFormat));
                        row.putOpt("QuantityUnit", cursor.isNull(10) ? "" : cursor.getString(10));
                        row.putOpt("TaxPercentage", Utility.formatRounded(cursor.isNull(11) ? 0.0d : cursor.getDouble(11), 6, Utility.sixDecimalFormat));
                        row.putOpt("SalesPricePerUnit", Utility.formatRounded(cursor.isNull(12) ? 0.0d : cursor.getDouble(12), 6, Utility.sixDecimalFormat));
                        row.putOpt("DepositPricePerUnit", Utility.formatRounded(cursor.isNull(13) ? 0.0d : cursor.getDouble(13), 6, Utility.sixDecimalFormat));
                        row.putOpt("VoucherPrintedQuantity", Utility.formatRounded(cursor.isNull(14) ? 0.0d : cursor.getDouble(14), 6, Utility.sixDecimalFormat));
                        row.putOpt("DepositVoucherPrintedQuantity", Utility.formatRounded(cursor.isNull(15) ? 0.0d : cursor.getDouble(15), 6, Utility.sixDecimalFormat));
                        row.putOpt("ChangedUserID", Long.toString(cursor.isNull(16) ? -1L : cursor.getLong(16)));
                        row.putOpt("ChangedDateTimeUTC", cursor.isNull(17) ? "" : cursor.getString(17));
                        // Column 18 is never read: the row goes from ChangedDateTimeUTC at index
                        // 17 straight to ProductType at index 19.
                        row.putOpt("ProductType", cursor.isNull(19) ? 0 : cursor.getInt(19));
                        row.putOpt("BalanceID", Long.toString(cursor.isNull(20) ? -1L : cursor.getLong(20)));
                        row.putOpt("ManualPrice", cursor.isNull(21) ? 0 : cursor.getInt(21));
                        row.putOpt("PriceLevel", cursor.isNull(22) ? 0 : cursor.getInt(22));
                        row.putOpt("ContextData", cursor.isNull(23) ? "" : cursor.getString(23));
                        row.putOpt("BasePriceNetPerUnit", Utility.formatRounded(cursor.isNull(24) ? 0.0d : cursor.getDouble(24), 6, Utility.sixDecimalFormat));
                        row.putOpt("PurchasePriceNetPerUnit", Utility.formatRounded(cursor.isNull(25) ? 0.0d : cursor.getDouble(25), 6, Utility.sixDecimalFormat));
                        rows.put(row);
                        count++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // The extra COUNT query runs only after a full page. Example: with 40 flagged
                // rows, count ends at 40 and pendingCount stays 0. With 250 flagged rows, count
                // reaches 100 and pendingCount takes whatever queryCount reports for
                // IsChangedLocally = -1 at this moment.
                if (countRemaining && count >= 100) {
                    this.pendingCount = DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "ReceiptPositions", "IsChangedLocally = -1");
                }
            }
            JSONArray selectCond = null;
            // With delta sync on, the server request is narrowed by a ">" condition on
            // ChangedDateTimeUTC. The bound is the current UTC time passed through q together with
            // the DELTA_SYNC_WINDOW setting, then formatted by formatDateTimeMillisUtc. The
            // condition is a three-element array inside an outer array, so one condition gives
            // [["ChangedDateTimeUTC", ">", time]].
            if (SettingKey.DELTA_SYNC_ENABLED.getBoolean()) {
                time.DateTime since = SystemClock2.getCurrentUtcTime().q(SettingKey.DELTA_SYNC_WINDOW.getInt());
                selectCond = new JSONArray();
                JSONArray cond = new JSONArray();
                cond.put("ChangedDateTimeUTC");
                cond.put(">");
                cond.put(Utility.formatDateTimeMillisUtc(since));
                selectCond.put(cond);
            }
            payload = new JSONObject();
            // clientData is left out rather than sent empty when nothing was collected. If
            // isSupported is also false, the result is an empty JSON object.
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            // The server part is added only when isSupported passes. The built selectCond is
            // attached only here, so delta sync has no effect when server rows are not requested.
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
                if (selectCond != null) {
                    payload.put("selectCond", selectCond);
                }
            }
            return payload;
        } catch (Exception exception) {
            // Any exception, such as a database or JSON error midway, discards the partial payload
            // and returns null. Tracking objects already added to list for earlier rows stay
            // there.
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync ReceiptPositions: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same paging scheme as receipt positions, applied to Receipts and keyed by ReceiptID alone.
     * The tracking object is a ChangedFlagUpdater with the code 1; closing runs pass 0 and time
     * records 2.
     */
    private JSONObject buildReceiptsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                Cursor cursor = db.query("Receipts", Receipt.RECEIPT_COLUMNS, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
                int count = 0;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                        ChangedFlagUpdater listObj = new ChangedFlagUpdater(receiptId, 1);
                        listObj.onProgress(0);
                        list.add(listObj);
                        JSONObject row = new JSONObject();
                        row.putOpt("ReceiptID", Long.toString(receiptId));
                        // Indices follow Receipt.RECEIPT_COLUMNS. The receipt date and all other
                        // text columns default to an empty string when null.
                        row.putOpt("ReceiptDateTime", cursor.isNull(1) ? "" : cursor.getString(1));
                        row.putOpt("ReceiptStatusID", cursor.isNull(2) ? 0 : cursor.getInt(2));
                        row.putOpt("CustomerID", Long.toString(cursor.isNull(3) ? -1L : cursor.getLong(3)));
                        row.putOpt("ClosingStatus", cursor.isNull(4) ? 0 : cursor.getInt(4));
                        row.putOpt("ReceiptNumber", cursor.isNull(5) ? "" : cursor.getString(5));
                        row.putOpt("PosCount", cursor.isNull(6) ? 0 : cursor.getInt(6));
                        row.putOpt("AmountSumDeposit", Utility.formatRounded(cursor.isNull(7) ? 0.0d : cursor.getDouble(7), 6, Utility.sixDecimalFormat));
                        row.putOpt("AmountSumNet", Utility.formatRounded(cursor.isNull(8) ? 0.0d : cursor.getDouble(8), 6, Utility.sixDecimalFormat));
                        row.putOpt("AmountSumGross", Utility.formatRounded(cursor.isNull(9) ? 0.0d : cursor.getDouble(9), 6, Utility.sixDecimalFormat));
                        row.putOpt("PaymentMethod", cursor.isNull(10) ? "" : cursor.getString(10));
                        row.putOpt("AmountGiven", Utility.formatRounded(cursor.isNull(11) ? 0.0d : cursor.getDouble(11), 6, Utility.sixDecimalFormat));
                        row.putOpt("AmountChange", Utility.formatRounded(cursor.isNull(12) ? 0.0d : cursor.getDouble(12), 6, Utility.sixDecimalFormat));
                        row.putOpt("TaxMode", cursor.isNull(13) ? 0 : cursor.getInt(13));
                        row.putOpt("CertificateID", Long.toString(cursor.isNull(14) ? -1L : cursor.getLong(14)));
                        row.putOpt("Signature", cursor.isNull(15) ? "" : cursor.getString(15));
                        row.putOpt("ChangedUserID", Long.toString(cursor.isNull(16) ? -1L : cursor.getLong(16)));
                        row.putOpt("ChangedDateTimeUTC", cursor.isNull(17) ? "" : cursor.getString(17));
                        // Index 18 is not read here either; the row jumps from ChangedDateTimeUTC
                        // at 17 to CashboxName at 19.
                        row.putOpt("CashboxName", cursor.isNull(19) ? "" : cursor.getString(19));
                        row.putOpt("SignatureStatus", cursor.isNull(20) ? 0 : cursor.getInt(20));
                        row.putOpt("InvoicePrintedQuantity", cursor.isNull(21) ? 0 : cursor.getInt(21));
                        row.putOpt("CustomerNumber", cursor.isNull(22) ? "" : cursor.getString(22));
                        row.putOpt("MemoText", cursor.isNull(23) ? "" : cursor.getString(23));
                        row.putOpt("PaymentTransactionData", cursor.isNull(24) ? "" : cursor.getString(24));
                        row.putOpt("ReceiptType", cursor.isNull(25) ? 0 : cursor.getInt(25));
                        row.putOpt("CashboxID", cursor.isNull(26) ? "" : cursor.getString(26));
                        row.putOpt("ReceiptIDExternal", cursor.isNull(27) ? "" : cursor.getString(27));
                        row.putOpt("Remark", cursor.isNull(28) ? "" : cursor.getString(28));
                        row.putOpt("ReceiptUUID", cursor.isNull(29) ? "" : cursor.getString(29));
                        // ReferenceReceiptID goes out like the other IDs, as a decimal string with
                        // -1 for null.
                        row.putOpt("ReferenceReceiptID", Long.toString(cursor.isNull(30) ? -1L : cursor.getLong(30)));
                        row.putOpt("AmountTip", Utility.formatRounded(cursor.isNull(31) ? 0.0d : cursor.getDouble(31), 6, Utility.sixDecimalFormat));
                        row.putOpt("ContextData", cursor.isNull(32) ? "" : cursor.getString(32));
                        row.putOpt("CreatedDateTimeUTC", cursor.isNull(33) ? "" : cursor.getString(33));
                        row.putOpt("ReceiptOrigin", cursor.isNull(34) ? "" : cursor.getString(34));
                        rows.put(row);
                        count++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // As for positions, pendingCount is only filled when countRemaining is set and the
                // page of 100 came back full. syncReceipts later copies it into remainingToSend.
                if (countRemaining && count >= 100) {
                    this.pendingCount = DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "Receipts", "IsChangedLocally = -1");
                }
            }
            // Receipts carry the same optional delta condition. It is built even when isSupported
            // later turns out false, in which case it is simply not attached.
            JSONArray selectCond = null;
            if (SettingKey.DELTA_SYNC_ENABLED.getBoolean()) {
                time.DateTime since = SystemClock2.getCurrentUtcTime().q(SettingKey.DELTA_SYNC_WINDOW.getInt());
                selectCond = new JSONArray();
                JSONArray cond = new JSONArray();
                cond.put("ChangedDateTimeUTC");
                cond.put(">");
                cond.put(Utility.formatDateTimeMillisUtc(since));
                selectCond.put(cond);
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
                if (selectCond != null) {
                    payload.put("selectCond", selectCond);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Receipts: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Has no fixed column list. It selects every column of ClosingRuns and copies each one except
     * IsChangedLocally under its own column name, so the JSON keys follow the table's schema
     * directly.
     */
    private JSONObject buildClosingRunsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                Cursor cursor = db.query("ClosingRuns", new String[]{"*"}, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
                int count = 0;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Column 0 of the * projection is taken as the row key for the
                        // ChangedFlagUpdater (code 0), which ties this builder to the table's
                        // column order.
                        long rowId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                        ChangedFlagUpdater listObj = new ChangedFlagUpdater(rowId, 0);
                        listObj.onProgress(0);
                        list.add(listObj);
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            if (!cursor.getColumnName(i).equals("IsChangedLocally")) {
                                // cursor.getType returns Android's field type codes: 1 for
                                // integer, 2 for float, 3 for string. Integers are sent as decimal
                                // strings and floats rounded to six places. Type 0 (null) and type
                                // 4 (blob) match no case, so such columns are left out of the row
                                // instead of being sent with a default.
                                switch (cursor.getType(i)) {
                                    case 1:
                                        row.putOpt(cursor.getColumnName(i), Long.toString(cursor.isNull(i) ? 0L : cursor.getLong(i)));
                                        break;
                                    case 2:
                                        row.putOpt(cursor.getColumnName(i), Utility.formatRounded(cursor.isNull(i) ? 0.0d : cursor.getDouble(i), 6, Utility.sixDecimalFormat));
                                        break;
                                    case 3:
                                        row.putOpt(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                                        break;
                                }
                            }
                        }
                        rows.put(row);
                        count++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // Counts flagged ClosingRuns rows only after a full page of 100, the same rule as
                // the other table builders.
                if (countRemaining && count >= 100) {
                    this.pendingCount = DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "ClosingRuns", "IsChangedLocally = -1");
                }
            }
            // Closing runs can carry the delta condition too; here it is attached before
            // determineRemaining, which makes no difference inside a JSON object.
            JSONArray selectCond = null;
            if (SettingKey.DELTA_SYNC_ENABLED.getBoolean()) {
                time.DateTime since = SystemClock2.getCurrentUtcTime().q(SettingKey.DELTA_SYNC_WINDOW.getInt());
                selectCond = new JSONArray();
                JSONArray cond = new JSONArray();
                cond.put("ChangedDateTimeUTC");
                cond.put(">");
                cond.put(Utility.formatDateTimeMillisUtc(since));
                selectCond.put(cond);
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (selectCond != null) {
                    payload.put("selectCond", selectCond);
                }
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync daldaFen: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Walks every balance from Balance.listAll(true) rather than querying SQLite, and picks those
     * whose isChanged is true. The first 100 are queued and serialised. After that, countRemaining
     * decides between counting the rest and stopping at the first extra changed balance. Example:
     * 130 changed balances with countRemaining give 100 rows and pendingCount 30; without
     * countRemaining the loop breaks at the 101st and pendingCount stays 0.
     */
    private JSONObject buildBalancesPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<Balance> it = Balance.listAll(true).iterator();
                while (it.hasNext()) {
                    Balance balance = it.next();
                    if (balance.isChanged()) {
                        if (count < 100) {
                            // The balance itself goes into list, and its changed flag is cleared
                            // to 0 while the payload is still being built, before any server
                            // answer. It reappears in a later page only if its flag is set again.
                            list.add(balance);
                            balance.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("BalanceID", Long.toString(balance.id));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(balance.getChangedDateTime()));
                            // The local type is converted with BarcodeTypes.toBalanceType.
                            // syncBalances reverses this by searching for the local type that maps
                            // to the received code.
                            row.putOpt("BalanceType", BarcodeTypes.toBalanceType(balance.type));
                            row.putOpt("BalanceNumber", balance.number);
                            row.putOpt("BalanceText", balance.text);
                            row.putOpt("Status", balance.status.code);
                            row.putOpt("SortIndex", balance.sortIndex);
                            row.putOpt("MemoText", balance.memoText);
                            row.putOpt("ParentBalanceID", Long.toString(balance.parentId));
                            row.putOpt("CustomerID", Long.toString(balance.customerId));
                            // imagePath is given an explicit empty-string fallback. Other null
                            // string fields on the balance, such as text or memoText, are dropped
                            // from the row by putOpt.
                            row.putOpt("ImagePath", balance.imagePath == null ? "" : balance.imagePath);
                            // ValidFrom and ValidTo are written through AppUtils.putString from
                            // formatDateTimeOrNull in isoDateTime form. syncBalances parses them
                            // back with the same isoDateTime format.
                            AppUtils.putString(row, "ValidFrom", Utility.formatDateTimeOrNull(balance.validFrom, Utility.isoDateTime, true));
                            AppUtils.putString(row, "ValidTo", Utility.formatDateTimeOrNull(balance.validTo, Utility.isoDateTime, true));
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            // Balances never send selectCond, so delta sync does not narrow them; the server is
            // asked for them in pages of selectLimit 100.
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Sync Balance: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same scan-and-page pattern as balances, over CustomerGroup.getAll(true). The row key is
     * groupId, sent as CustomerGroupID.
     */
    private JSONObject buildCustomerGroupsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<CustomerGroup> it = CustomerGroup.getAll(true).iterator();
                while (it.hasNext()) {
                    CustomerGroup group = it.next();
                    if (group.isChanged()) {
                        if (count < 100) {
                            list.add(group);
                            // The flag is cleared as the group is queued, exactly as for balances.
                            group.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("CustomerGroupID", Long.toString(group.groupId));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(group.getChangedDateTime()));
                            row.putOpt("CustomerGroupText", group.getText());
                            row.putOpt("BgColor", group.bgColor);
                            row.putOpt("TextColor", group.textColor);
                            row.putOpt("SortIndex", group.sortIndex);
                            row.putOpt("Status", group.getStatus().code);
                            // DiscountID is sent as a string, so the group's discount link
                            // survives the trip as the same long that syncCustomerGroups parses
                            // back.
                            row.putOpt("DiscountID", Long.toString(group.discountId));
                            row.putOpt("DisplayMode", group.displayMode);
                            row.putOpt("DisplaySettings", group.displaySettings);
                            row.putOpt("Cashboxes", group.cashboxes);
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync CustomerGroups: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same pattern over Customer.getAllCached(); only customers yielded by that collection can be
     * uploaded.
     */
    private JSONObject buildCustomersPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<Customer> it = Customer.getAllCached().iterator();
                while (it.hasNext()) {
                    Customer customer = it.next();
                    if (customer.isChanged()) {
                        if (count < 100) {
                            list.add(customer);
                            // The changed flag drops to 0 as soon as the customer is placed in the
                            // page.
                            customer.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("CustomerID", Long.toString(customer.id));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(customer.getChangedDateTime()));
                            row.putOpt("CustomerNumber", customer.customerNumber);
                            row.putOpt("CustomerGroupID", Long.toString(customer.groupId));
                            row.putOpt("CustomerImagePath", customer.imagePath);
                            row.putOpt("CustomerTitle", customer.title);
                            row.putOpt("CustomerAcademicTitle", customer.academicTitle);
                            row.putOpt("CustomerName", customer.name);
                            row.putOpt("CustomerName2", customer.name2);
                            row.putOpt("CustomerAddress", customer.address);
                            row.putOpt("PostalCode", customer.postalCode);
                            row.putOpt("City", customer.city);
                            row.putOpt("Country", customer.country);
                            row.putOpt("PhoneNumberPrivate", customer.phonePrivate);
                            row.putOpt("PhoneNumberOffice", customer.phoneOffice);
                            row.putOpt("PhoneNumberMobile", customer.phoneMobile);
                            row.putOpt("Email", customer.email);
                            row.putOpt("Homepage", customer.homepage);
                            row.putOpt("TaxNumber", customer.taxNumber);
                            // Birthday uses formatDateTimeMillis, not the UTC variant used for
                            // ChangedDateTimeUTC. A null birthday gives a null value, which putOpt
                            // skips, so the key is then absent from the row.
                            time.DateTime birthday = customer.birthday;
                            row.putOpt("Birthday", birthday == null ? null : Utility.formatDateTimeMillis(birthday));
                            // Rating is sent only while RATING_MODE is non-zero. syncCustomers
                            // applies the same gate on download, so with mode 0 ratings move in
                            // neither direction.
                            if (SettingKey.RATING_MODE.getInt() != 0) {
                                row.putOpt("Rating", customer.rating);
                            }
                            row.putOpt("InvoiceText", customer.invoiceText);
                            row.putOpt("NewsletterType", customer.newsletterType);
                            // Booleans use -1 for true and 0 for false; a default customer sends
                            // CustomerDefault -1. On download, any non-zero value reads as true.
                            row.putOpt("CustomerDefault", customer.defaultCustomer ? -1 : 0);
                            row.putOpt("DiscountID", Long.toString(customer.discountId));
                            row.putOpt("MemoText", customer.memoText);
                            row.putOpt("SortIndex", customer.sortIndex);
                            row.putOpt("Status", customer.status.code);
                            row.putOpt("Cashback", customer.cashback ? -1 : 0);
                            row.putOpt("PaymentMethods", customer.paymentMethods);
                            row.putOpt("Cashboxes", customer.cashboxes);
                            // The customer's tax mode is sent as CustomerTaxMode, the key
                            // syncCustomers reads back.
                            row.putOpt("CustomerTaxMode", customer.taxMode);
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Customers: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same pattern over Discount.getList(true). The change time comes from getStamp rather than
     * getChangedDateTime, and syncDiscounts compares against the same getStamp.
     */
    private JSONObject buildDiscountsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<Discount> it = Discount.getList(true).iterator();
                while (it.hasNext()) {
                    Discount discount = it.next();
                    if (discount.isChanged()) {
                        if (count < 100) {
                            list.add(discount);
                            discount.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("DiscountID", Long.toString(discount.id));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(discount.getStamp()));
                            row.putOpt("DiscountText", discount.text);
                            // The percentage is rounded to six decimals and sent as text, like the
                            // table-backed doubles.
                            row.putOpt("DiscountPercentage", Utility.formatRounded(discount.percentage, 6, Utility.sixDecimalFormat));
                            row.putOpt("DiscountType", discount.type);
                            row.putOpt("DiscountUsage", discount.usage);
                            row.putOpt("SortIndex", discount.sortIndex);
                            row.putOpt("Status", discount.status.code);
                            row.putOpt("MemoText", discount.memoText);
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Discounts: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Pages ReceiptPositionDiscounts rows whose key has three parts: receipt, position and
     * discount ID, taken from the first three DISCOUNT_COLUMNS. The same key builds the
     * ReceiptDiscountSyncEntity handed to the caller.
     */
    private JSONObject buildReceiptPosDiscountsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                Cursor cursor = db.query("ReceiptPositionDiscounts", ReceiptPositionDiscount.DISCOUNT_COLUMNS, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
                int count = 0;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                        long posId = cursor.isNull(1) ? -1L : cursor.getLong(1);
                        long discountId = cursor.isNull(2) ? -1L : cursor.getLong(2);
                        ReceiptDiscountSyncEntity listObj = new ReceiptDiscountSyncEntity(receiptId, posId, discountId);
                        listObj.onProgress(0);
                        list.add(listObj);
                        JSONObject row = new JSONObject();
                        // The three IDs are read from the cursor a second time for the row. Null
                        // again becomes -1, so the row and the tracking object always agree.
                        row.putOpt("ReceiptID", Long.toString(cursor.isNull(0) ? -1L : cursor.getLong(0)));
                        row.putOpt("ReceiptPosID", Long.toString(cursor.isNull(1) ? -1L : cursor.getLong(1)));
                        row.putOpt("DiscountID", Long.toString(cursor.isNull(2) ? -1L : cursor.getLong(2)));
                        row.putOpt("DiscountText", cursor.isNull(3) ? "" : cursor.getString(3));
                        row.putOpt("DiscountPercentage", Utility.formatRounded(cursor.isNull(4) ? 0.0d : cursor.getDouble(4), 6, Utility.sixDecimalFormat));
                        row.putOpt("DiscountType", cursor.isNull(5) ? 0 : cursor.getInt(5));
                        row.putOpt("ChangedDateTimeUTC", cursor.isNull(6) ? "" : cursor.getString(6));
                        // Status is read with getString and falls back to an empty string, so it
                        // goes out as text. Index 7 is not read. syncReceiptPosDiscounts reads
                        // Status back with optInt, which converts numeric strings.
                        row.putOpt("Status", cursor.isNull(8) ? "" : cursor.getString(8));
                        rows.put(row);
                        count++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // pendingCount follows the same full-page rule as the other table builders.
                if (countRemaining && count >= 100) {
                    this.pendingCount = DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "ReceiptPositionDiscounts", "IsChangedLocally = -1");
                }
            }
            // Receipt position discounts belong to the receipts group and so can carry the delta
            // condition.
            JSONArray selectCond = null;
            if (SettingKey.DELTA_SYNC_ENABLED.getBoolean()) {
                time.DateTime since = SystemClock2.getCurrentUtcTime().q(SettingKey.DELTA_SYNC_WINDOW.getInt());
                selectCond = new JSONArray();
                JSONArray cond = new JSONArray();
                cond.put("ChangedDateTimeUTC");
                cond.put(">");
                cond.put(Utility.formatDateTimeMillisUtc(since));
                selectCond.put(cond);
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (selectCond != null) {
                    payload.put("selectCond", selectCond);
                }
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync ReceiptPosDiscounts: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Reads up to 100 flagged TimeRecords rows on every call without an isReady test. The server
     * part still depends on isSupported, and no delta condition is built.
     */
    private JSONObject buildTimeRecordsPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            Cursor cursor = db.query("TimeRecords", TimeRecord.COLUMNS, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
            int count = 0;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long recordId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                    // The tracking object is a ChangedFlagUpdater with the code 2, keyed by
                    // RecordID.
                    ChangedFlagUpdater listObj = new ChangedFlagUpdater(recordId, 2);
                    listObj.onProgress(0);
                    list.add(listObj);
                    JSONObject row = new JSONObject();
                    row.putOpt("RecordID", Long.toString(recordId));
                    row.putOpt("RecordTimeStampUTC", cursor.isNull(1) ? "" : cursor.getString(1));
                    row.putOpt("RecordTimeZone", cursor.isNull(2) ? "" : cursor.getString(2));
                    row.putOpt("UserID", Long.toString(cursor.isNull(3) ? -1L : cursor.getLong(3)));
                    row.putOpt("TaskID", Long.toString(cursor.isNull(4) ? -1L : cursor.getLong(4)));
                    row.putOpt("Status", cursor.isNull(5) ? 0 : cursor.getInt(5));
                    row.putOpt("ChangedDateTimeUTC", cursor.isNull(6) ? "" : cursor.getString(6));
                    // Index 7 is skipped; CashboxName is read from index 8.
                    row.putOpt("CashboxName", cursor.isNull(8) ? "" : cursor.getString(8));
                    rows.put(row);
                    count++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // A full page triggers the COUNT over TimeRecords just as in the other table builders.
            if (countRemaining && count >= 100) {
                this.pendingCount = DbUtility.queryCount(CashboxDbHelper.getCheckedDatabase(false), "TimeRecords", "IsChangedLocally = -1");
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync TimeRecords: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same scan-and-page pattern over TimeRecordTask.getAll(). There is no boolean argument here,
     * unlike the other entity list calls.
     */
    private JSONObject buildTimeRecordingTasksPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<TimeRecordTask> it = TimeRecordTask.getAll().iterator();
                while (it.hasNext()) {
                    TimeRecordTask task = it.next();
                    if (task.isChanged()) {
                        if (count < 100) {
                            list.add(task);
                            task.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("TaskID", Long.toString(task.id));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(task.getChangedDateTime()));
                            row.putOpt("TaskNumber", task.taskNumber);
                            row.putOpt("TaskText", task.name);
                            row.putOpt("SortIndex", task.sortIndex);
                            // IsWorktime and IsVisible use the -1/0 convention for true/false.
                            row.putOpt("IsWorktime", task.worktime ? -1 : 0);
                            row.putOpt("IsVisible", task.visible ? -1 : 0);
                            row.putOpt("Status", task.status.code);
                            row.putOpt("ImagePath", task.getImagePath());
                            // A null background colour is sent as an empty string, while ImagePath
                            // comes straight from getImagePath.
                            String color = task.bgColor;
                            if (color == null) {
                                color = "";
                            }
                            row.putOpt("BgColor", color);
                            row.putOpt("Cashboxes", task.cashboxes);
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync TimeRecordingTask: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Same pattern over User.listUsers(true). Each row is keyed by UserID and carries the user's
     * stored password field as it is.
     */
    private JSONObject buildUsersPayload(ArrayList<Object> list, boolean countRemaining) {
        JSONObject payload = null;
        try {
            this.pendingCount = 0;
            JSONArray rows = new JSONArray();
            if (isReady()) {
                int count = 0;
                Iterator<User> it = User.listUsers(true).iterator();
                while (it.hasNext()) {
                    User user = it.next();
                    if (user.isChanged()) {
                        if (count < 100) {
                            list.add(user);
                            user.setChangedFlag(0);
                            JSONObject row = new JSONObject();
                            row.putOpt("UserID", Long.toString(user.id));
                            row.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(user.getChangedDateTime()));
                            row.putOpt("UserNumber", user.getUserNumber());
                            row.putOpt("UserName", user.getName());
                            row.putOpt("UserGroupID", Long.toString(user.userGroupId));
                            row.putOpt("SortIndex", user.sortIndex);
                            row.putOpt("Status", user.status.code);
                            // A null memo becomes an empty string, so MemoText is always present
                            // in the row.
                            String memoText = user.memoText;
                            if (memoText == null) {
                                memoText = "";
                            }
                            row.putOpt("MemoText", memoText);
                            row.putOpt("Password", user.password);
                            row.putOpt("UserImagePath", user.getImagePath());
                            row.putOpt("BgColor", user.bgColor);
                            // Cashboxes is passed through unchanged, as for customers, customer
                            // groups and tasks.
                            row.putOpt("Cashboxes", user.cashboxes);
                            rows.put(row);
                            count++;
                        } else if (countRemaining) {
                            this.pendingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }
            payload = new JSONObject();
            if (rows.length() > 0) {
                payload.put("clientData", rows);
            }
            if (isSupported()) {
                payload.put("serverData", true);
                payload.put("selectLimit", 100);
                if (countRemaining) {
                    payload.put("determineRemaining", true);
                }
            }
            return payload;
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Users: exception "), ". ", "Speedy");
            return null;
        }
    }

    /**
     * Applies a server answer for this kind. responsePayload supplies the serverData rows,
     * statsPayload holds per-label counters, and tracker provides the SyncState to update. Every
     * branch copies pendingCount into remainingToSend, so buildJsonPayload must have run on this
     * instance first.
     */
    @Override
    public final void sendRequest(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        switch (this.syncType) {
            case 0:
                syncReceiptPositions(responsePayload, statsPayload, tracker);
                return;
            case 1:
                syncBalances(responsePayload, statsPayload, tracker);
                return;
            case 2:
                syncClosingRuns(responsePayload, statsPayload, tracker);
                return;
            case 3:
                syncCustomerGroups(responsePayload, statsPayload, tracker);
                return;
            case 4:
                syncCustomers(responsePayload, statsPayload, tracker);
                return;
            case 5:
                syncDiscounts(responsePayload, statsPayload, tracker);
                return;
            case 6:
                syncReceiptPosDiscounts(responsePayload, statsPayload, tracker);
                return;
            case 7:
                syncReceipts(responsePayload, statsPayload, tracker);
                return;
            case 8:
                syncTimeRecordingTasks(responsePayload, statsPayload, tracker);
                return;
            case 9:
                syncTimeRecords(responsePayload, statsPayload, tracker);
                return;
            default:
                syncUsers(responsePayload, statsPayload, tracker);
        }
    }

    /**
     * For each server row it parses ChangedDateTimeUTC and looks the user up by UserID. A missing
     * user is created; an existing one is left unchanged unless changedDate.e with the local
     * change time returns true. Each row sits in its own try, so a bad row is logged and the loop
     * moves on.
     */
    private void syncUsers(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    // getString throws when ChangedDateTimeUTC or UserID is missing. The row then
                    // jumps to the catch before anything is written.
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    User user = User.findById(Utility.parseLongOrDefault(-1L, row.getString("UserID")));
                    // findById signals absence with id -1 rather than null. The new user is
                    // created from the server's ID, name, image path and sort index, then falls
                    // through to receive every other field like an existing user.
                    if (user.id == -1L) {
                        long userId = Utility.parseLongOrDefault(-1L, row.getString("UserID"));
                        String userName = AppUtils.getStringOrDefault(row, "UserName", "");
                        int sortIndex = row.optInt("SortIndex", 0);
                        user = User.create(userId, userName, AppUtils.getStringOrDefault(row, "UserImagePath", ""), sortIndex);
                    } else if (!changedDate.e(user.getChangedDateTime())) {
                        // local copy is not older than the server row
                        continue;
                    }
                    user.setUserNumber(AppUtils.getStringOrDefault(row, "UserNumber", ""));
                    user.setName(AppUtils.getStringOrDefault(row, "UserName", ""));
                    user.setUserGroupId(Utility.parseLongOrDefault(-1L, row.getString("UserGroupID")));
                    user.setSortIndex(row.optInt("SortIndex", 0));
                    user.setStatus(ItemStatus.fromCode(row.optInt("Status", 0)));
                    user.setMemoText(AppUtils.getStringOrDefault(row, "MemoText", ""));
                    // The password is compared with the stored one. Only when they differ is it
                    // assigned directly and saved at once through save(), apart from the setter
                    // chain that ends in saveChanged.
                    String passwordRaw = AppUtils.getStringOrDefault(row, "Password", "");
                    if (passwordRaw == null) {
                        passwordRaw = "";
                    }
                    if (!user.password.equals(passwordRaw)) {
                        user.password = passwordRaw;
                        user.save();
                    }
                    user.setImagePath(AppUtils.getStringOrDefault(row, "UserImagePath", ""));
                    // A missing BgColor defaults to the string "#FF000000", not to an empty string
                    // as the other text fields do.
                    user.setBgColor(AppUtils.getStringOrDefault(row, "BgColor", "#FF000000"));
                    user.setCashboxes(AppUtils.getStringOrDefault(row, "Cashboxes", ""));
                    // saveChanged receives 0 and the server's timestamp, and it runs last, after
                    // every setter has applied the row.
                    user.saveChanged(0, changedDate);
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception Users: "), ". ", "Speedy");
                }
            }
        }
        try {
            // The stats block is looked up under the same label as getLabel. When the server sent
            // none, both the send and the receive state are reset and the method returns without
            // updating remainingToSend.
            SyncState state = tracker.getState("sd_users");
            JSONObject stats = statsPayload.optJSONObject("sd_users");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // transmitted and remainingToReceive come from the server's counters, while
            // remainingToSend is the locally computed pendingCount.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            // A summary line is logged only when something moved in at least one direction.
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_users: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            boolean z = true;
            // The send side counts as full when transmitted is 100 or more. The receive side is
            // set through z: returned 100 leaves z true, returned 99 turns it false. Both
            // thresholds match the page size of 100 used in the request.
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_users: send limit reached!");
            }
            if (stats.optInt("returned") < 100) {
                z = false;
            }
            state.receiveLimitReached = z;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_users: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Users write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Mirrors syncUsers for balances. It looks up by BalanceID and inserts through Balance.insert2
     * when missing. An existing balance is skipped unless changedDate.e with its change time
     * returns true; otherwise every field is set and the row finishes with saveChanged(0,
     * changedDate).
     */
    private void syncBalances(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    Balance balance = Balance.findById(Utility.parseLongOrDefault(-1L, row.getString("BalanceID")));
                    if (balance.id == -1L) {
                        long balanceId = Utility.parseLongOrDefault(-1L, row.getString("BalanceID"));
                        int serverType = row.optInt("BalanceType", 0);
                        // local type whose server code matches, 1 if none does
                        int balanceType = 1;
                        // BarcodeTypes.values(3) supplies the candidate local types, and the first
                        // one whose toBalanceType equals the received BalanceType is used. This
                        // reverses the conversion done at upload in buildBalancesPayload.
                        for (int type : BarcodeTypes.values(3)) {
                            if (BarcodeTypes.toBalanceType(type) == serverType) {
                                balanceType = type;
                                break;
                            }
                        }
                        // The new balance is created from the server's ID, the matched type,
                        // BalanceText and SortIndex before the shared setters below run.
                        balance = Balance.insert2(balanceId, balanceType, AppUtils.getStringOrDefault(row, "BalanceText", ""), row.optInt("SortIndex", 0));
                    } else if (!changedDate.e(balance.getChangedDateTime())) {
                        continue;
                    }
                    balance.setNumber(AppUtils.getStringOrDefault(row, "BalanceNumber", ""));
                    balance.setText(AppUtils.getStringOrDefault(row, "BalanceText", ""));
                    balance.setStatus(ItemStatus.fromCode(row.optInt("Status", 0)));
                    balance.setSortIndex(row.optInt("SortIndex", 0));
                    balance.setMemoText(AppUtils.getStringOrDefault(row, "MemoText", ""));
                    // ParentBalanceID and CustomerID are read with getString. A row missing either
                    // key fails as a whole and is logged, whereas a missing text field just falls
                    // back to an empty string.
                    balance.setParent(Utility.parseLongOrDefault(-1L, row.getString("ParentBalanceID")));
                    balance.setCustomer(Utility.parseLongOrDefault(-1L, row.getString("CustomerID")));
                    balance.setImagePath(AppUtils.getStringOrDefault(row, "ImagePath", ""));
                    // ValidFrom and ValidTo are parsed with isoDateTime and true, the same format
                    // formatDateTimeOrNull uses when uploading. An absent value arrives here as an
                    // empty string.
                    balance.setValidFrom(Utility.parseDateTime(AppUtils.getStringOrDefault(row, "ValidFrom", ""), Utility.isoDateTime, true));
                    balance.setValidTo(Utility.parseDateTime(AppUtils.getStringOrDefault(row, "ValidTo", ""), Utility.isoDateTime, true));
                    balance.saveChanged(0, changedDate);
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception Balances: "), ". ", "Speedy");
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_balances");
            JSONObject stats = statsPayload.optJSONObject("sd_balances");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_balances: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            // Balances use the same thresholds as users, written directly as comparisons against
            // 100.
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_balances: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_balances: receive limit reached!");
            }
        } catch (Exception exception) {
            // A stats failure here goes through AppLogger.wtfTagged plus printStackTrace, while
            // the other kinds use ExceptionLogger.
            AppLogger.wtfTagged("Speedy", "Sync Balances write stats: exception " + exception.getClass().toString() + ". " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Runs the database part only when at least one row arrived. It holds CashboxDbHelper.lock for
     * the whole batch and wraps it in openTransaction and commitTransaction(false). All accepted
     * rows are written in one transaction, while other code synchronising on that lock waits.
     */
    private void syncClosingRuns(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null && rows.length() > 0) {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                // empty query, only used to read the table's column names
                Cursor cursor = db.query("ClosingRuns", new String[]{"*"}, null, null, null, null, null, "0");
                // Server keys not in this column list are ignored, so extra fields from the server
                // cannot break the insert. Every kept value is stored as a string from
                // getStringOrDefault, leaving conversion to SQLite's column affinity.
                ArrayList<String> columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                cursor.close();
                for (int i = 0; i < rows.length(); i++) {
                    try {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        for (int j = 0; j < row.names().length(); j++) {
                            String key = row.names().getString(j);
                            if (columns.contains(key)) {
                                cv.put(key, AppUtils.getStringOrDefault(row, key, null));
                            }
                        }
                        time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                        // The local row is found by DaldaFenID. A null result from
                        // queryChangedDate means there is no such row, so the server row is
                        // inserted. Otherwise it replaces the local row only when changedDate.e
                        // with the local date returns true, and is left alone when it returns
                        // false.
                        String localDateStr = DbUtility.queryChangedDate(db, "ClosingRuns", "DaldaFenID=" + Utility.parseLongOrDefault(-1L, row.getString("DaldaFenID")));
                        if (localDateStr == null) {
                            db.insert("ClosingRuns", null, cv);
                        } else if (changedDate.e(Utility.parseDateTimeDbUtc(localDateStr, false))) {
                            db.update("ClosingRuns", cv, "DaldaFenID=" + Utility.parseLongOrDefault(-1L, row.getString("DaldaFenID")), null);
                        }
                    } catch (Exception exception) {
                        // A failing row is logged and skipped inside the loop, so
                        // commitTransaction is still reached for the rows that succeeded.
                        AppLogger.wtfTagged("Speedy", "Exception sync daldaFen: " + exception.getClass().toString() + ". " + exception.getMessage());
                    }
                }
                CashboxDbHelper.commitTransaction(false);
            }
        }
        try {
            SyncState state = tracker.getState("sd_closingruns");
            JSONObject stats = statsPayload.optJSONObject("sd_closingruns");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // Same counter handling as the other kinds, under sd_closingruns.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_closingruns: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_closingruns: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_closingruns: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync daldaFen write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Looks up by CustomerGroupID. CustomerGroup.create takes its arguments as sort index, ID and
     * text, an order that differs from Customer.create only in the text key. An existing group is
     * skipped unless changedDate.e with its change time returns true.
     */
    private void syncCustomerGroups(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    CustomerGroup cg = CustomerGroup.getById(Utility.parseLongOrDefault(-1L, row.getString("CustomerGroupID")));
                    if (cg.groupId == -1L) {
                        cg = CustomerGroup.create(row.optInt("SortIndex", 0), Utility.parseLongOrDefault(-1L, row.getString("CustomerGroupID")), AppUtils.getStringOrDefault(row, "CustomerGroupText", ""));
                    } else if (!changedDate.e(cg.getChangedDateTime())) {
                        continue;
                    }
                    cg.setText(AppUtils.getStringOrDefault(row, "CustomerGroupText", ""));
                    cg.setBgColor(AppUtils.getStringOrDefault(row, "BgColor", ""));
                    cg.setTextColor(AppUtils.getStringOrDefault(row, "TextColor", ""));
                    cg.setSortIndex(row.optInt("SortIndex", 0));
                    cg.setStatus(ItemStatus.fromCode(row.optInt("Status", 0)));
                    cg.setDiscountId(Utility.parseLongOrDefault(-1L, row.getString("DiscountID")));
                    // displayMode is a plain field, so it is assigned directly and persisted with
                    // save() before the remaining setters run.
                    cg.displayMode = row.optInt("DisplayMode", 0);
                    cg.save();
                    cg.setDisplaySettings(AppUtils.getStringOrDefault(row, "DisplaySettings", ""));
                    cg.setCashboxes(AppUtils.getStringOrDefault(row, "Cashboxes", ""));
                    // The group ends with saveChanged(0, changedDate), after display settings and
                    // cashboxes are set.
                    cg.saveChanged(0, changedDate);
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception CustomerGroups: "), ". ", "Speedy");
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_customergroups");
            JSONObject stats = statsPayload.optJSONObject("sd_customergroups");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_customergroups: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_customergroups: send limit reached!");
            }
            // Same receive-limit rule as users, built through z: returned below 100 clears the
            // flag.
            boolean z = true;
            if (stats.optInt("returned") < 100) {
                z = false;
            }
            state.receiveLimitReached = z;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_customergroups: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync CustomerGroups write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Same lookup, create and timestamp gate as the other object kinds, keyed by CustomerID. A new
     * customer is created from SortIndex, CustomerID and CustomerName before the full field set
     * below is applied.
     */
    private void syncCustomers(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        Customer customer;
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    customer = Customer.getById(Utility.parseLongOrDefault(-1L, row.getString("CustomerID")));
                    if (customer.id == -1L) {
                        customer = Customer.create(row.optInt("SortIndex", 0), Utility.parseLongOrDefault(-1L, row.getString("CustomerID")), AppUtils.getStringOrDefault(row, "CustomerName", ""));
                    } else if (!changedDate.e(customer.getChangedDateTime())) {
                        continue;
                    }
                    customer.setImagePath(AppUtils.getStringOrDefault(row, "CustomerImagePath", ""));
                    customer.setCustomerNumber(AppUtils.getStringOrDefault(row, "CustomerNumber", ""));
                    customer.setName(AppUtils.getStringOrDefault(row, "CustomerName", ""));
                    customer.setSortIndex(row.optInt("SortIndex", 0));
                    customer.setGroupId(Utility.parseLongOrDefault(-1L, row.getString("CustomerGroupID")));
                    // Any non-zero CustomerDefault counts as true, matching the -1 sent on upload.
                    customer.setDefault(row.optInt("CustomerDefault", 0) != 0);
                    customer.setStatus(ItemStatus.fromCode(row.optInt("Status", 0)));
                    // The server's CustomerAddress is stored through setStreet.
                    customer.setStreet(AppUtils.getStringOrDefault(row, "CustomerAddress", ""));
                    customer.setMemoText(AppUtils.getStringOrDefault(row, "MemoText", ""));
                    customer.setDiscount(Utility.parseLongOrDefault(-1L, row.getString("DiscountID")));
                    customer.setCustomerTitle(AppUtils.getStringOrDefault(row, "CustomerTitle", ""));
                    customer.setAcademicTitle(AppUtils.getStringOrDefault(row, "CustomerAcademicTitle", ""));
                    customer.setName2(AppUtils.getStringOrDefault(row, "CustomerName2", ""));
                    customer.setPostalCode(AppUtils.getStringOrDefault(row, "PostalCode", ""));
                    customer.setCity(AppUtils.getStringOrDefault(row, "City", ""));
                    customer.setCountry(AppUtils.getStringOrDefault(row, "Country", ""));
                    customer.setPhonePrivate(AppUtils.getStringOrDefault(row, "PhoneNumberPrivate", ""));
                    customer.setPhoneOffice(AppUtils.getStringOrDefault(row, "PhoneNumberOffice", ""));
                    customer.setPhoneMobile(AppUtils.getStringOrDefault(row, "PhoneNumberMobile", ""));
                    customer.setEmail(AppUtils.getStringOrDefault(row, "Email", ""));
                    customer.setHomepage(AppUtils.getStringOrDefault(row, "Homepage", ""));
                    customer.setTaxNumber(AppUtils.getStringOrDefault(row, "TaxNumber", ""));
                    // Birthday is parsed with Utility.isoDate and true; a missing value arrives as
                    // an empty string.
                    customer.setBirthday(Utility.parseDateTime(AppUtils.getStringOrDefault(row, "Birthday", ""), Utility.isoDate, true));
                    if (SettingKey.RATING_MODE.getInt() != 0) {
                        customer.setRating(row.optInt("Rating", 0));
                    }
                    customer.setInvoiceText(AppUtils.getStringOrDefault(row, "InvoiceText", ""));
                    // A change of newsletter type is written to the protocol with the old value
                    // read before it is overwritten, so the log call must stay ahead of the
                    // assignment. The new value is then saved at once.
                    int serverNewsletterType = row.optInt("NewsletterType", 0);
                    if (customer.newsletterType != serverNewsletterType) {
                        ProtocolEntry.logWithResource(R.string.lbl_customerNewsletter, customer.id, customer.name, Integer.toString(customer.newsletterType), Integer.toString(serverNewsletterType), EntityType.CUSTOMER);
                        customer.newsletterType = serverNewsletterType;
                        customer.save();
                    }
                    // Cashback follows the same log-then-assign-then-save order, recording old and
                    // new values through Utility.yesNoLabel.
                    boolean serverCashback = row.optInt("Cashback", 0) != 0;
                    if (customer.cashback != serverCashback) {
                        ProtocolEntry.logWithResource(R.string.lbl_cashback, customer.id, customer.name, Utility.yesNoLabel(customer.cashback), Utility.yesNoLabel(serverCashback), EntityType.CUSTOMER);
                        customer.cashback = serverCashback;
                        customer.save();
                    }
                    // Payment methods and cashboxes are copied as strings, just as they were sent.
                    customer.setPaymentMethods(AppUtils.getStringOrDefault(row, "PaymentMethods", ""));
                    customer.setCashboxes(AppUtils.getStringOrDefault(row, "Cashboxes", ""));
                    customer.saveChanged(0, changedDate);
                    customer.setTaxMode(row.optInt("CustomerTaxMode", 0));
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception Customers: "), ". ", "Speedy");
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_customers");
            JSONObject stats = statsPayload.optJSONObject("sd_customers");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // Customer counters follow the common pattern under sd_customers.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_customers: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_customers: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_customers: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Customers write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Looks up by DiscountID and creates a missing discount through createWithId from the ID and
     * DiscountText. An existing one is compared through getStamp, the same time source used for
     * upload.
     */
    private void syncDiscounts(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    Discount discount = Discount.getById(Utility.parseLongOrDefault(-1L, row.getString("DiscountID")));
                    if (discount.id == -1L) {
                        discount = Discount.createWithId(Utility.parseLongOrDefault(-1L, row.getString("DiscountID")), AppUtils.getStringOrDefault(row, "DiscountText", ""));
                    } else if (!changedDate.e(discount.getStamp())) {
                        continue;
                    }
                    discount.setText(AppUtils.getStringOrDefault(row, "DiscountText", ""));
                    // optDouble converts the six-decimal string produced on upload; a missing or
                    // unparseable value becomes 0.0.
                    discount.setPercentage(row.optDouble("DiscountPercentage", 0.0d));
                    discount.setType(row.optInt("DiscountType", 0));
                    // usage is a plain field; it is assigned and saved only when it differs from
                    // the stored value.
                    int serverUsage = row.optInt("DiscountUsage", 0);
                    if (discount.usage != serverUsage) {
                        discount.usage = serverUsage;
                        discount.save();
                    }
                    discount.setSortIndex(row.optInt("SortIndex", 0));
                    discount.setStatus(ItemStatus.fromCode(row.optInt("Status", 0)));
                    discount.setMemoText(AppUtils.getStringOrDefault(row, "MemoText", ""));
                    // Every setter has applied the row before saveChanged stores it with 0 and the
                    // server's timestamp.
                    discount.saveChanged(0, changedDate);
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception Discounts: "), ". ", "Speedy");
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_discounts");
            JSONObject stats = statsPayload.optJSONObject("sd_discounts");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_discounts: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_discounts: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_discounts: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Discounts write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Writes server rows straight into ReceiptPositionDiscounts inside one locked transaction.
     * Each row's ContentValues is built in full before the choice between insert and update.
     */
    private void syncReceiptPosDiscounts(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null && rows.length() > 0) {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                for (int i = 0; i < rows.length(); i++) {
                    try {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("ReceiptID", Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        cv.put("ReceiptPosID", Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")));
                        cv.put("DiscountID", Utility.parseLongOrDefault(-1L, row.getString("DiscountID")));
                        cv.put("DiscountText", AppUtils.getStringOrDefault(row, "DiscountText", ""));
                        cv.put("DiscountPercentage", Double.valueOf(row.optDouble("DiscountPercentage", 0.0d)));
                        cv.put("DiscountType", Integer.valueOf(row.optInt("DiscountType", 0)));
                        cv.put("ChangedDateTimeUTC", AppUtils.getStringOrDefault(row, "ChangedDateTimeUTC", ""));
                        // IsChangedLocally is written as 0, so a row received from the server does
                        // not match the IsChangedLocally = -1 query of the builder and is not sent
                        // back.
                        cv.put("IsChangedLocally", Integer.valueOf(0));
                        // Status goes in as an int through optInt, which also accepts the string
                        // form the builder sends.
                        cv.put("Status", Integer.valueOf(row.optInt("Status", 0)));
                        time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                        // The local row is found by the three-part key ReceiptID, ReceiptPosID and
                        // DiscountID. Each part is parsed to a long, with -1 when unparseable,
                        // before being concatenated into the WHERE clause.
                        String localDateStr = DbUtility.queryChangedDate(db, "ReceiptPositionDiscounts", "ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")) + " AND ReceiptPosID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")) + " AND DiscountID=" + Utility.parseLongOrDefault(-1L, row.getString("DiscountID")));
                        if (localDateStr == null) {
                            db.insert("ReceiptPositionDiscounts", null, cv);
                        } else {
                            // When the server row fails the e check against the local date,
                            // continue skips both the update and the cache reload below.
                            if (!changedDate.e(Utility.parseDateTimeDbUtc(localDateStr, false))) {
                                continue;
                            }
                            db.update("ReceiptPositionDiscounts", cv, "ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")) + " AND ReceiptPosID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")) + " AND DiscountID=" + Utility.parseLongOrDefault(-1L, row.getString("DiscountID")), null);
                        }
                        // A receipt whose discounts are already loaded in memory is reloaded so it
                        // matches the table; receipts not loaded are left alone.
                        if (ReceiptPositionDiscount.isLoaded(Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")))) {
                            ReceiptPositionDiscount.reloadReceipt(Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        }
                    } catch (Exception exception) {
                        AppLogger.wtfTagged("Speedy", "Exception Sync ReceiptPositionDiscounts: " + exception.getClass().toString() + ". " + exception.getMessage());
                    }
                }
                CashboxDbHelper.commitTransaction(false);
            }
        }
        try {
            SyncState state = tracker.getState("sd_receiptposdiscounts");
            JSONObject stats = statsPayload.optJSONObject("sd_receiptposdiscounts");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_receiptposdiscounts: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receiptposdiscounts: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receiptposdiscounts: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync ReceiptPosDiscounts write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Same transaction and insert-or-update scheme for ReceiptPositions, keyed by ReceiptPosID
     * together with ReceiptID.
     */
    private void syncReceiptPositions(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null && rows.length() > 0) {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                for (int i = 0; i < rows.length(); i++) {
                    try {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("ReceiptPosID", Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")));
                        cv.put("ReceiptID", Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        cv.put("ProductID", Utility.parseLongOrDefault(-1L, row.getString("ProductID")));
                        cv.put("Quantity", Double.valueOf(row.optDouble("Quantity", 0.0d)));
                        cv.put("SalesPricePerUnit", Double.valueOf(row.optDouble("SalesPricePerUnit", 0.0d)));
                        cv.put("DepositPricePerUnit", Double.valueOf(row.optDouble("DepositPricePerUnit", 0.0d)));
                        cv.put("VoucherPrintedQuantity", Double.valueOf(row.optDouble("VoucherPrintedQuantity", 0.0d)));
                        cv.put("DepositVoucherPrintedQuantity", Double.valueOf(row.optDouble("DepositVoucherPrintedQuantity", 0.0d)));
                        cv.put("TaxPercentage", Double.valueOf(row.optDouble("TaxPercentage", 0.0d)));
                        cv.put("Status", Integer.valueOf(row.optInt("Status", 0)));
                        cv.put("PosType", Integer.valueOf(row.optInt("PosType", 0)));
                        cv.put("SortIndex", Integer.valueOf(row.optInt("SortIndex", 0)));
                        cv.put("ProductGroupID", Utility.parseLongOrDefault(-1L, row.getString("ProductGroupID")));
                        cv.put("PosTextShort", AppUtils.getStringOrDefault(row, "PosTextShort", ""));
                        cv.put("ChangedUserID", Utility.parseLongOrDefault(-1L, row.getString("ChangedUserID")));
                        cv.put("QuantityUnit", AppUtils.getStringOrDefault(row, "QuantityUnit", ""));
                        // ChangedDateTimeUTC is read with getString, so a row without it fails as
                        // a whole and is logged.
                        cv.put("ChangedDateTimeUTC", row.getString("ChangedDateTimeUTC"));
                        cv.put("MemoText", AppUtils.getStringOrDefault(row, "MemoText", ""));
                        cv.put("ProductType", Integer.valueOf(row.optInt("ProductType", 0)));
                        cv.put("BalanceID", Utility.parseLongOrDefault(-1L, row.getString("BalanceID")));
                        cv.put("ManualPrice", Integer.valueOf(row.optInt("ManualPrice", 0)));
                        // PriceLevel defaults to 1 when absent, whereas the other integer fields
                        // here default to 0.
                        cv.put("PriceLevel", Integer.valueOf(row.optInt("PriceLevel", 1)));
                        cv.put("ContextData", AppUtils.getStringOrDefault(row, "ContextData", ""));
                        // BasePriceNetPerUnit goes through getStringOrDefault and
                        // parseDoubleOrDefault with null defaults, while PurchasePriceNetPerUnit
                        // below defaults to 0.0 through optDouble.
                        cv.put("BasePriceNetPerUnit", Utility.parseDoubleOrDefault(AppUtils.getStringOrDefault(row, "BasePriceNetPerUnit", null), null));
                        cv.put("PurchasePriceNetPerUnit", Double.valueOf(row.optDouble("PurchasePriceNetPerUnit", 0.0d)));
                        time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                        // Existing rows are matched on both position and receipt ID, so the same
                        // ReceiptPosID under a different receipt is a separate row.
                        String localDateStr = DbUtility.queryChangedDate(db, "ReceiptPositions", "ReceiptPosID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")) + " AND ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        if (localDateStr == null) {
                            db.insert("ReceiptPositions", null, cv);
                        } else {
                            if (!changedDate.e(Utility.parseDateTimeDbUtc(localDateStr, false))) {
                                continue;
                            }
                            db.update("ReceiptPositions", cv, "ReceiptPosID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptPosID")) + " AND ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")), null);
                        }
                        // refreshReceipt runs after every insert or accepted update, once per
                        // position. A batch holding ten positions of one receipt refreshes that
                        // receipt ten times.
                        ReceiptPosition.refreshReceipt(AppUtils.getLongOrDefault(row, "ReceiptID", -1L));
                    } catch (Exception exception) {
                        AppLogger.wtfTagged("Speedy", "Exception sync receipt position: " + exception.getClass().toString() + ". " + exception.getMessage());
                    }
                }
                CashboxDbHelper.commitTransaction(false);
            }
        }
        try {
            SyncState state = tracker.getState("sd_receiptpos");
            JSONObject stats = statsPayload.optJSONObject("sd_receiptpos");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // Position counters follow the common pattern under sd_receiptpos.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_receiptpos: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receiptpos: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receiptpos: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync ReceiptPositions write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Same locked transaction and insert-or-update scheme for Receipts, keyed by ReceiptID alone.
     */
    private void syncReceipts(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null && rows.length() > 0) {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                for (int i = 0; i < rows.length(); i++) {
                    try {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("ReceiptID", Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        // ReceiptDateTime and ReceiptNumber use getString, so they are required
                        // and a row lacking either is skipped through the catch.
                        cv.put("ReceiptDateTime", row.getString("ReceiptDateTime"));
                        cv.put("ReceiptStatusID", Integer.valueOf(row.optInt("ReceiptStatusID", 0)));
                        cv.put("CustomerID", Utility.parseLongOrDefault(-1L, row.getString("CustomerID")));
                        cv.put("ClosingStatus", Integer.valueOf(row.optInt("ClosingStatus", 0)));
                        cv.put("ReceiptNumber", row.getString("ReceiptNumber"));
                        cv.put("PosCount", Integer.valueOf(row.optInt("PosCount", 0)));
                        cv.put("AmountSumDeposit", Double.valueOf(row.optDouble("AmountSumDeposit", 0.0d)));
                        cv.put("AmountSumNet", Double.valueOf(row.optDouble("AmountSumNet", 0.0d)));
                        cv.put("AmountSumGross", Double.valueOf(row.optDouble("AmountSumGross", 0.0d)));
                        cv.put("PaymentMethod", AppUtils.getStringOrDefault(row, "PaymentMethod", ""));
                        cv.put("AmountGiven", Double.valueOf(row.optDouble("AmountGiven", 0.0d)));
                        cv.put("AmountChange", Double.valueOf(row.optDouble("AmountChange", 0.0d)));
                        cv.put("TaxMode", Integer.valueOf(row.optInt("TaxMode", 0)));
                        cv.put("CertificateID", Utility.parseLongOrDefault(-1L, row.getString("CertificateID")));
                        cv.put("Signature", AppUtils.getStringOrDefault(row, "Signature", ""));
                        cv.put("ChangedUserID", Utility.parseLongOrDefault(-1L, row.getString("ChangedUserID")));
                        cv.put("ChangedDateTimeUTC", row.getString("ChangedDateTimeUTC"));
                        // Written as 0 so received receipts are not picked up again by
                        // buildReceiptsPayload.
                        cv.put("IsChangedLocally", Integer.valueOf(0));
                        cv.put("CashboxName", AppUtils.getStringOrDefault(row, "CashboxName", ""));
                        cv.put("SignatureStatus", Integer.valueOf(row.optInt("SignatureStatus", 0)));
                        cv.put("InvoicePrintedQuantity", Integer.valueOf(row.optInt("InvoicePrintedQuantity", 0)));
                        cv.put("CustomerNumber", AppUtils.getStringOrDefault(row, "CustomerNumber", ""));
                        cv.put("MemoText", AppUtils.getStringOrDefault(row, "MemoText", ""));
                        cv.put("PaymentTransactionData", AppUtils.getStringOrDefault(row, "PaymentTransactionData", ""));
                        cv.put("ReceiptType", Integer.valueOf(row.optInt("ReceiptType", 0)));
                        cv.put("CashboxID", AppUtils.getStringOrDefault(row, "CashboxID", ""));
                        cv.put("ReceiptIDExternal", AppUtils.getStringOrDefault(row, "ReceiptIDExternal", ""));
                        cv.put("Remark", AppUtils.getStringOrDefault(row, "Remark", ""));
                        cv.put("ReceiptUUID", AppUtils.getStringOrDefault(row, "ReceiptUUID", ""));
                        cv.put("ReferenceReceiptID", Utility.parseLongOrDefault(-1L, row.getString("ReferenceReceiptID")));
                        cv.put("AmountTip", Double.valueOf(row.optDouble("AmountTip", 0.0d)));
                        cv.put("ContextData", AppUtils.getStringOrDefault(row, "ContextData", ""));
                        cv.put("CreatedDateTimeUTC", AppUtils.getStringOrDefault(row, "CreatedDateTimeUTC", ""));
                        cv.put("ReceiptOrigin", AppUtils.getStringOrDefault(row, "ReceiptOrigin", ""));
                        time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                        // Only the ReceiptID decides whether this is an insert or a
                        // timestamp-gated update.
                        String localDateStr = DbUtility.queryChangedDate(db, "Receipts", "ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")));
                        if (localDateStr == null) {
                            db.insert("Receipts", null, cv);
                        } else {
                            if (!changedDate.e(Utility.parseDateTimeDbUtc(localDateStr, false))) {
                                continue;
                            }
                            db.update("Receipts", cv, "ReceiptID=" + Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")), null);
                        }
                        // An in-memory receipt is refreshed with reload only if Receipt.isLoaded
                        // reports it.
                        if (Receipt.isLoaded(Utility.parseLongOrDefault(-1L, row.getString("ReceiptID")))) {
                            Receipt.getById(Utility.parseLongOrDefault(-1L, row.getString("ReceiptID"))).reload();
                        }
                    } catch (Exception exception) {
                        AppLogger.wtfTagged("Speedy", "Exception sync receipt: " + exception.getClass().toString() + ". " + exception.getMessage());
                    }
                }
                CashboxDbHelper.commitTransaction(false);
            }
        }
        try {
            SyncState state = tracker.getState("sd_receipts");
            JSONObject stats = statsPayload.optJSONObject("sd_receipts");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // Receipt counters follow the common pattern under sd_receipts.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_receipts: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receipts: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_receipts: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync Receipts write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Reads every field through getStringOrDefault or optInt, so missing keys fall back to
     * defaults instead of throwing from getString. A missing RecordID becomes -1 through
     * parseLongOrDefault. Rows are matched by RecordID and written in one locked transaction.
     */
    private void syncTimeRecords(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            if (rows.length() > 0) {
                synchronized (CashboxDbHelper.lock) {
                    CashboxDbHelper.openTransaction();
                    SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                    for (int i = 0; i < rows.length(); i++) {
                        try {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("RecordID", Utility.parseLongOrDefault(-1L, AppUtils.getStringOrDefault(row, "RecordID", null)));
                            cv.put("RecordTimeStampUTC", AppUtils.getStringOrDefault(row, "RecordTimeStampUTC", ""));
                            cv.put("RecordTimeZone", AppUtils.getStringOrDefault(row, "RecordTimeZone", ""));
                            cv.put("UserID", Utility.parseLongOrDefault(-1L, AppUtils.getStringOrDefault(row, "UserID", null)));
                            cv.put("TaskID", Utility.parseLongOrDefault(-1L, AppUtils.getStringOrDefault(row, "TaskID", null)));
                            cv.put("Status", Integer.valueOf(row.optInt("Status", 0)));
                            cv.put("CashboxName", AppUtils.getStringOrDefault(row, "CashboxName", ""));
                            cv.put("ChangedDateTimeUTC", AppUtils.getStringOrDefault(row, "ChangedDateTimeUTC", ""));
                            // The server date is parsed from the row with a null default, and the
                            // stored copy of the same value goes into cv as text just above.
                            time.DateTime changedDate = Utility.parseDateTimeDbUtc(AppUtils.getStringOrDefault(row, "ChangedDateTimeUTC", null), false);
                            String localDateStr = DbUtility.queryChangedDate(db, "TimeRecords", "RecordID=" + Utility.parseLongOrDefault(-1L, AppUtils.getStringOrDefault(row, "RecordID", null)));
                            if (localDateStr == null) {
                                db.insert("TimeRecords", null, cv);
                            } else if (changedDate.e(Utility.parseDateTimeDbUtc(localDateStr, false))) {
                                db.update("TimeRecords", cv, "RecordID=" + Utility.parseLongOrDefault(-1L, AppUtils.getStringOrDefault(row, "RecordID", null)), null);
                            }
                        } catch (Exception exception) {
                            AppLogger.wtfTagged("Speedy", "Exception sync TimeRecords: " + exception.getClass().toString() + ". " + exception.getMessage());
                        }
                    }
                    CashboxDbHelper.commitTransaction(false);
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_timerecords");
            JSONObject stats = statsPayload.optJSONObject("sd_timerecords");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // Time record counters follow the common pattern under sd_timerecords.
            state.transmitted = stats.optInt("transmitted");
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_timerecords: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_timerecords: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_timerecords: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync protocol write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Looks up by TaskID and creates a missing task through createWithIndex. An existing one is
     * skipped unless changedDate.e with its change time returns true. After that, the setters
     * below overwrite every field from the row.
     */
    private void syncTimeRecordingTasks(JSONObject responsePayload, JSONObject statsPayload, SyncTracker tracker) {
        JSONArray rows = responsePayload.optJSONArray("serverData");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject row = rows.getJSONObject(i);
                    time.DateTime changedDate = Utility.parseDateTimeDbUtc(row.getString("ChangedDateTimeUTC"), false);
                    TimeRecordTask task = TimeRecordTask.getById(Utility.parseLongOrDefault(-1L, row.getString("TaskID")));
                    if (task.id == -1L) {
                        task = TimeRecordTask.createWithIndex(Utility.parseLongOrDefault(-1L, row.getString("TaskID")), AppUtils.getStringOrDefault(row, "Text", ""), row.optInt("Visible") != 0, row.optInt("Worktime") != 0, row.optInt("SortIndex"));
                    } else if (!changedDate.e(task.getChangedDateTime())) {
                        continue;
                    }
                    task.setTaskNumber(AppUtils.getStringOrDefault(row, "Tasknumber", ""));
                    task.setName(AppUtils.getStringOrDefault(row, "TaskText", ""));
                    task.setSortIndex(row.optInt("SortIndex"));
                    // IsVisible and IsWorktime are read with optInt without a default, so an
                    // absent key reads as 0 and gives false.
                    task.setVisible(row.optInt("IsVisible") != 0);
                    task.setWorktime(row.optInt("IsWorktime") != 0);
                    task.setStatus(ItemStatus.fromCode(row.optInt("Status")));
                    task.setImagePath(AppUtils.getStringOrDefault(row, "ImagePath", ""));
                    task.setColor(AppUtils.getStringOrDefault(row, "BgColor", ""));
                    task.setCashboxes(AppUtils.getStringOrDefault(row, "Cashboxes", ""));
                    // Stored last with 0 and the server's timestamp, after every setter.
                    task.saveChanged(0, changedDate);
                } catch (Exception ex) {
                    ExceptionLogger.logWithPrefix(ex, new StringBuilder("Exception TimeRecordingTask: "), ". ", "Speedy");
                }
            }
        }
        try {
            SyncState state = tracker.getState("sd_timerecordtasks");
            JSONObject stats = statsPayload.optJSONObject("sd_timerecordtasks");
            if (stats == null) {
                state.resetSendState();
                state.resetReceiveState();
                return;
            }
            // optInt with an explicit 0 returns the same value as the plain optInt calls used
            // elsewhere.
            state.transmitted = stats.optInt("transmitted", 0);
            stats.optInt("inserted");
            stats.optInt("updated");
            stats.optInt("error");
            state.remainingToSend = this.pendingCount;
            stats.optInt("returned");
            state.remainingToReceive = stats.optInt("remaining");
            if (stats.optInt("transmitted") != 0 || stats.optInt("returned") != 0) {
                AppLogger.warnTagged("Speedy", "Sync sd_timerecordtasks: sent " + stats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
            }
            state.sendLimitReached = stats.optInt("transmitted") >= 100;
            if (state.sendLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_timerecordtasks: send limit reached!");
            }
            state.receiveLimitReached = stats.optInt("returned") >= 100;
            if (state.receiveLimitReached) {
                AppLogger.errorTagged("Speedy", "Sync sd_timerecordtasks: receive limit reached!");
            }
        } catch (Exception exception) {
            ExceptionLogger.logWithPrefix(exception, new StringBuilder("Service Sync TimeRecordingTask write stats: exception "), ". ", "Speedy");
        }
    }

    /**
     * Marks every record of the kind as changed (-1), the value all builders look for, so the
     * following rounds upload the whole set again in pages of 100. Table kinds do this with one
     * UPDATE across the whole table. Object kinds loop over the same collection their builder
     * scans and call setChangedFlag(-1) once per record.
     */
    @Override
    public final void clearState() {
        switch (this.syncType) {
            case 0:
                // There is no WHERE clause: every row, including those written from the server
                // with IsChangedLocally 0, becomes pending again.
                CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE ReceiptPositions SET IsChangedLocally=-1");
                return;
            case 1:
                // Uses the same Balance.listAll(true) source as buildBalancesPayload, so the
                // builder's scan will find these balances flagged.
                Iterator<Balance> it = Balance.listAll(true).iterator();
                while (it.hasNext()) {
                    Balance balance = it.next();
                    balance.setChangedFlag(-1);
                }
                return;
            case 2:
                CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE ClosingRuns SET IsChangedLocally=-1");
                return;
            case 3:
                Iterator<CustomerGroup> it2 = CustomerGroup.getAll(true).iterator();
                while (it2.hasNext()) {
                    CustomerGroup cg = it2.next();
                    cg.setChangedFlag(-1);
                }
                return;
            case 4:
                // Only customers returned by getAllCached are flagged, matching the set
                // buildCustomersPayload walks.
                Iterator<Customer> it3 = Customer.getAllCached().iterator();
                while (it3.hasNext()) {
                    Customer customer = it3.next();
                    customer.setChangedFlag(-1);
                }
                return;
            case 5:
                Iterator<Discount> it4 = Discount.getList(true).iterator();
                while (it4.hasNext()) {
                    Discount discount = it4.next();
                    discount.setChangedFlag(-1);
                }
                return;
            case 6:
                CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE ReceiptPositionDiscounts SET IsChangedLocally=-1");
                return;
            case 7:
                CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE Receipts SET IsChangedLocally=-1");
                return;
            case 8:
                Iterator<TimeRecordTask> it5 = TimeRecordTask.getAll().iterator();
                while (it5.hasNext()) {
                    TimeRecordTask task = it5.next();
                    task.setChangedFlag(-1);
                }
                return;
            case 9:
                // Time records are reset with a single UPDATE like the other tables; their builder
                // reads them without an isReady test.
                CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE TimeRecords SET IsChangedLocally=-1");
                return;
            default:
                // The default branch covers users and any unknown syncType code, like every other
                // switch in the class.
                Iterator<User> it6 = User.listUsers(true).iterator();
                while (it6.hasNext()) {
                    User user = it6.next();
                    user.setChangedFlag(-1);
                }
                return;
        }
    }
}
