/*
 * Caches the discounts of receipt positions, reading them lazily from the ReceiptPositionDiscounts
 * table one receipt at a time. Lookups first load the receipt's rows into the shared discounts
 * list under discountLock, and loadedReceiptIds records which receipts are present. create inserts
 * or updates a discount and enqueues it as a PendingTask. execute writes the current fields and
 * the revision snapshot to the row, and cancel either marks a discount deleted or removes it
 * completely. getDiscountAmount chains a position's discounts, in comparator order, over the
 * position's net base price.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import logging.ExceptionLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.Snapshot;
import app.customer.CustomerGroupComparator;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.log.AppLogger;
import time.DateTime;

public final class ReceiptPositionDiscount extends PendingTask {

    /**
     * Orders the discounts of one position in findByReceiptPosition, and so decides which
     * discounts getDiscountAmount applies before a given one.
     */
    public static final CustomerGroupComparator discountComparator = new CustomerGroupComparator(8);

    /**
     * Discounts of every loaded receipt, held together in one list; the lookups and loaders access
     * it under discountLock.
     */
    public static final ArrayList discounts = new ArrayList();

    // Receipt IDs whose discounts have already been read from the database.
    public static final ArrayList loadedReceiptIds = new ArrayList();

    /**
     * Column order fixes the indices fromCursor reads: ids at 0 to 2, text at 3, percentage at 4,
     * type at 5, time at 6, revision at 7 and status at 8.
     */
    public static final String[] DISCOUNT_COLUMNS = new String[] {
            "ReceiptID",
            "ReceiptPosID",
            "DiscountID",
            "DiscountText",
            "DiscountPercentage",
            "DiscountType",
            "ChangedDateTimeUTC",
            "IsChangedLocally",
            "Status"
    };

    /**
     * Sentinel with all ids -1 and status UNKNOWN, returned by find when nothing matches; create
     * recognises it by a discountId of -1.
     */
    public static final ReceiptPositionDiscount NONE = new ReceiptPositionDiscount(-1L, -1L, -1L, 0, 0d, "", ReceiptStatus.UNKNOWN, 0, new DateTime(0L));

    public static final Object discountLock = new Object();

    public final long discountId;

    public final long receiptId;

    public final long receiptPosId;

    public final ArrayDeque history = new ArrayDeque();

    public final int discountType;

    public ReceiptStatus status;

    public String text;

    public double percentage;

    /**
     * The revision and time are kept together as one Snapshot in the inherited state, which
     * execute later reads back.
     */
    public ReceiptPositionDiscount(long receiptId, long receiptPosId, long discountId, int discountType, double percentage, String text, ReceiptStatus status, int changedLocally, DateTime changedDateTime) {
        this.receiptId = receiptId;
        this.receiptPosId = receiptPosId;
        this.discountId = discountId;
        this.discountType = discountType;
        this.percentage = percentage;
        this.text = text;
        this.status = status;
        state.set(new Snapshot(changedLocally, changedDateTime));
    }

    /**
     * Any -1 id returns an empty list without loading anything. Otherwise the receipt is loaded,
     * matching discounts are collected under discountLock, and deleted ones are included only when
     * includeDeleted is set. The collected list is sorted with discountComparator after the lock
     * is released.
     */
    public static ArrayList<ReceiptPositionDiscount> findByReceiptPosition(long receiptId, long receiptPosId, boolean includeDeleted) {
        ArrayList result = new ArrayList();
        if (receiptId != -1 && receiptPosId != -1) {
            synchronized (discountLock) {
                loadReceipt(receiptId);
                Iterator iterator = discounts.iterator();

                ReceiptPositionDiscount discount;
                while (iterator.hasNext()) {
                    discount = (ReceiptPositionDiscount) iterator.next();
                    if (discount.receiptId == receiptId && discount.receiptPosId == receiptPosId && (includeDeleted || !discount.isDeleted())) {
                        result.add(discount);
                    }
                }
            }

            Collections.sort(result, discountComparator);
            return result;
        } else {
            return result;
        }
    }

    /**
     * True once addToCache has recorded at least one discount of this receipt.
     */
    public static boolean isLoaded(long receiptId) {
        synchronized (discountLock) {
            return loadedReceiptIds.contains(receiptId);
        }
    }

    /**
     * Acts only on receipts already loaded: their cached discounts are dropped and the rows are
     * read again, while an unloaded receipt is left for loadReceipt. Instances removed here are no
     * longer in discounts, so calling cancel on one held elsewhere only logs.
     */
    public static void reloadReceipt(long receiptId) {
        synchronized (discountLock) {
            if (loadedReceiptIds.contains(receiptId)) {
                Iterator<ReceiptPositionDiscount> iterator = discounts.iterator();

                while (iterator.hasNext()) {
                    ReceiptPositionDiscount discount = iterator.next();
                    if (discount.receiptId == receiptId) {
                        iterator.remove();
                    }
                }

                String[] values = new String[] { Long.toString(receiptId) };
                SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
                try (Cursor cursor = database.query("ReceiptPositionDiscounts", DISCOUNT_COLUMNS, "ReceiptID=?", values, null, null, null)) {
                    while (cursor.moveToNext()) {
                        ReceiptPositionDiscount discount = fromCursor(cursor);
                        addToCache(discount);
                    }
                }
            }
        }
    }

    /**
     * Adds the discount unless the list already contains it, and records its receipt as loaded.
     * Removing and then re-adding the id keeps a single entry per receipt, and Long.valueOf makes
     * remove use the object overload rather than the index one.
     */
    public static void addToCache(ReceiptPositionDiscount discount) {
        synchronized (discountLock) {
            if (!discounts.contains(discount)) {
                discounts.add(discount);
            }

            loadedReceiptIds.remove(Long.valueOf(discount.receiptId));
            loadedReceiptIds.add(Long.valueOf(discount.receiptId));
        }
    }

    /**
     * A cancelled discount gets status DELETED with revision -2; any other gets OPEN with -1, and
     * both are stamped with the current time. If find locates an existing discount, its
     * percentage, text and status are changed in place and onProgress receives the revision; its
     * type is final and stays as it was. Otherwise a row is inserted and a new instance is built.
     * In both cases the discount is enqueued and added to the cache.
     */
    public static ReceiptPositionDiscount create(long receiptId, long receiptPosId, long discountId, double percentage, String text, int discountType, boolean cancelled) {
        final ReceiptStatus status = cancelled ? ReceiptStatus.DELETED : ReceiptStatus.OPEN;
        int changedLocally = cancelled ? -2 : -1;
        DateTime changeDateTime = SystemClock2.getCurrentTime();
        ReceiptPositionDiscount discount = find(receiptId, receiptPosId, discountId);
        if (discount.discountId == -1) {
            ContentValues values = new ContentValues();
            values.put("ReceiptID", receiptId);
            values.put("ReceiptPosID", receiptPosId);
            values.put("DiscountID", discountId);
            values.put("DiscountText", text);
            values.put("DiscountPercentage", percentage);
            values.put("DiscountType", discountType);
            values.put("Status", status.code);
            values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(changeDateTime));
            values.put("IsChangedLocally", changedLocally);
            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            database.insert("ReceiptPositionDiscounts", null, values);
            discount = new ReceiptPositionDiscount(
                    receiptId,
                    receiptPosId,
                    discountId,
                    discountType,
                    percentage,
                    text,
                    status,
                    changedLocally,
                    changeDateTime);
        } else {
            discount.percentage = percentage;
            discount.text = text;
            discount.status = status;
            discount.onProgress(changedLocally);
        }

        discount.enqueue();
        addToCache(discount);
        return discount;
    }

    /**
     * Nulls become -1 ids, type 0, percentage 0, empty text, status code -1 and revision 0; a null
     * time string is passed on to parseDateTimeDbUtc.
     */
    public static ReceiptPositionDiscount fromCursor(Cursor cursor) {
        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
        long receiptPosId = cursor.isNull(1) ? -1L : cursor.getLong(1);
        long discountId = cursor.isNull(2) ? -1L : cursor.getLong(2);
        int discountType = cursor.isNull(5) ? 0 : cursor.getInt(5);
        double percentage = cursor.isNull(4) ? 0.0 : cursor.getDouble(4);
        String text = cursor.isNull(3) ? "" : cursor.getString(3);
        ReceiptStatus status = ReceiptStatus.fromCode(cursor.isNull(8) ? -1 : cursor.getInt(8));
        int revision = cursor.isNull(7) ? 0 : cursor.getInt(7);
        DateTime stamp = Utility.parseDateTimeDbUtc(cursor.isNull(6) ? null : cursor.getString(6), false);
        return new ReceiptPositionDiscount(
                receiptId,
                receiptPosId,
                discountId,
                discountType,
                percentage,
                text,
                status,
                revision,
                stamp);
    }

    /**
     * Reads a receipt's rows only while the receipt is not yet recorded. Because only addToCache
     * records it, a receipt with no rows stays unrecorded and is queried again on every call.
     */
    public static void loadReceipt(long receiptId) {
        synchronized (discountLock) {
            if (!loadedReceiptIds.contains(receiptId)) {
                String[] values = new String[] { Long.toString(receiptId) };
                SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);

                try (Cursor cursor = database.query("ReceiptPositionDiscounts", DISCOUNT_COLUMNS, "ReceiptID=?", values, null, null, null)) {
                    while (cursor.moveToNext()) {
                        ReceiptPositionDiscount discount = fromCursor(cursor);
                        addToCache(discount);
                    }
                }
            }
        }
    }

    /**
     * Returns NONE for any -1 id without loading; otherwise it loads the receipt and returns the
     * first cached match on all three ids.
     */
    public static ReceiptPositionDiscount find(long receiptId, long receiptPosId, long discountId) {
        if (receiptId != -1 && receiptPosId != -1 && discountId != -1) {
            synchronized (discountLock) {
                loadReceipt(receiptId);
                Iterator<ReceiptPositionDiscount> iterator = discounts.iterator();

                ReceiptPositionDiscount discount;
                do {
                    if (!iterator.hasNext()) {
                        return NONE;
                    }

                    discount = iterator.next();
                } while (discount.receiptId != receiptId || discount.receiptPosId != receiptPosId || discount.discountId != discountId);

                return discount;
            }
        } else {
            return NONE;
        }
    }

    /**
     * Applies every discount sorted before this one to the position's net base price, then takes
     * this discount's percentage of the result. For example, base 100 with an earlier 10% leaves
     * 90, and this 20% gives 18. Deleted discounts are not listed, so if this one is itself
     * deleted, all listed discounts are applied before its own percentage.
     */
    public double getDiscountAmount() {
        ArrayList discounts = findByReceiptPosition(receiptId, receiptPosId, false);
        double amount = getPosition().basePriceNet;
        Iterator iterator = discounts.iterator();

        // Each earlier discount of the position reduces the base this one applies to.
        while (iterator.hasNext()) {
            ReceiptPositionDiscount other = (ReceiptPositionDiscount) iterator.next();
            if (other == this) {
                break;
            }

            amount *= 1.0 - other.percentage / 100.0;
        }

        amount *= this.percentage / 100.0;
        return amount;
    }

    public int getDiscountType() {
        return this.discountType;
    }

    public ReceiptPosition getPosition() {
        return ReceiptPosition.find(this.receiptId, this.receiptPosId, true);
    }

    public boolean isDeleted() {
        // A DELETED status counts only when the revision is not -2, so a discount created as
        // cancelled still appears in the lists that exclude deleted ones.
        return this.status == ReceiptStatus.DELETED && getRevision() != -2;
    }

    /**
     * Handles four cases. An instance no longer in the cache is only logged. A DELETED one with
     * revision -2 is removed from the cache, cancelled in the base class, and has its row deleted.
     * A non-deleted one is marked DELETED and passed to toggleState. A DELETED one with any other
     * revision is left unchanged.
     */
    @Override
    public final void cancel() {
        boolean loaded;

        synchronized (discountLock) {
            loaded = discounts.contains(this);
        }

        if (!loaded) {
            AppLogger.wtfTagged("Speedy", "ReceiptPositionDiscount: wrong instance access! Instance not valid anymore!");
        } else if (this.status == ReceiptStatus.DELETED && getRevision() == -2) {
            discounts.remove(this);
            super.cancel();
            String[] values = new String[] {
                    Long.toString(this.receiptId),
                    Long.toString(this.receiptPosId),
                    Long.toString(this.discountId)
            };
            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            database.delete("ReceiptPositionDiscounts", "ReceiptID=? AND ReceiptPosID=? AND DiscountID=?", values);
        } else if (this.status != ReceiptStatus.DELETED) {
            this.status = ReceiptStatus.DELETED;
            toggleState();
        }
    }

    @Override
    public final String getLabel() {
        return this.text;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.RECEIPT;
    }

    @Override
    public final long getId() {
        return this.discountId;
    }

    /**
     * Writes the text, percentage, type, status, and the revision and time from the state snapshot
     * to the row with the three ids; the ids themselves are never changed. A SQLException is
     * logged and not rethrown.
     */
    @Override
    public final void execute() {
        try {
            ContentValues values = new ContentValues();
            values.put("DiscountText", this.text);
            values.put("DiscountPercentage", this.percentage);
            values.put("DiscountType", this.discountType);

            Snapshot snapshot = (Snapshot) this.state.get();
            int changedLocally = snapshot.revision;
            DateTime changedDateTime = snapshot.stamp;

            values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(changedDateTime));
            values.put("IsChangedLocally", changedLocally);
            values.put("Status", this.status.code);
            String[] where = new String[] {
                    Long.toString(this.receiptId),
                    Long.toString(this.receiptPosId),
                    Long.toString(this.discountId)
            };
            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            database.update("ReceiptPositionDiscounts", values, "ReceiptID=? AND ReceiptPosID=? AND DiscountID=?", where);
        } catch (SQLException ex) {
            AppLogger.wtfException("ReceiptPositionDiscount.saveToDB: error.", ex);
        }
    }

    public double getDiscountedAmount() {
        double discountedAmount = getDiscountAmount();
        ReceiptPosition position = getPosition();
        // The tax percentage of the position and this discount's amount are passed to
        // applyPercentage, the same way BalancePosition derives a gross unit price.
        return ExceptionLogger.applyPercentage(position.taxPercentage, 100.0,1.0, discountedAmount);
    }

    // under the names the callers use

    public static ArrayList findAll(long receiptId, long receiptPosId, boolean includeDeleted) {
        return findByReceiptPosition(receiptId, receiptPosId, includeDeleted);
    }

    public static ReceiptPositionDiscount findById(long receiptId, long receiptPosId, long discountId) {
        return find(receiptId, receiptPosId, discountId);
    }

    public void save() {
        toggleState();
    }

    public void delete() {
        cancel();
    }

    public boolean isDirty() {
        // Dirty means the inherited task reports itself as queued.
        return isQueued();
    }

    public int getPrintState() {
        // The print state is the inherited revision number.
        return getRevision();
    }

    public void setPrintState(int revision) {
        // Changes only the revision and keeps the stored time.
        updateState(revision, getStamp());
    }
}
