/*
 * Keeps every row of the Discounts table in a static in-memory cache guarded by lock, loaded on
 * first lookup and reused until reset or deleteAll clears it. Creation inserts a row first and
 * adds the new object to the cache only if the insert worked. Each setter compares with the
 * current value, logs the change through ProtocolEntry, then calls toggleState. save and execute
 * write every field back in a single UPDATE. Ids -1, -2 and -3 (and any other negative id) map to
 * shared sentinel objects that never come from the table.
 */
package app.cashbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ItemStatus;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.Snapshot;

public final class Discount extends PendingTask {
    /**
     * Holds cached discounts, deleted ones included; read and change it only while holding lock,
     * and only after ensureLoaded has set loaded.
     */
    public static final ArrayList<Discount> cache = new ArrayList<>();
    public static boolean loaded = false;
    public static final Object lock = new Object();

    /**
     * Sentinels for ids -1, -2 and -3; noDiscount is also the value returned when a lookup or
     * insert fails, so callers never receive null.
     */
    public static final Discount noDiscount = new Discount(-1, "");
    public static final Discount notAllowedDiscount = new Discount(-2, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discountNotAllowed));
    public static final Discount anyDiscount = new Discount(-3, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount));

    public final long id;
    public String text;
    public double percentage = 0.0;
    public int type = 0;
    public int usage = 0;
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE;
    public String memoText = "";

    // forceFetch: also include discounts marked as deleted
    public static ArrayList<Discount> getList(boolean forceFetch) {
        // Builds a new list on each call, so callers can iterate it without holding lock, though
        // its elements are the cached objects themselves.
        synchronized (lock) {
            ensureLoaded();
            ArrayList<Discount> list = new ArrayList<>();

            for (Discount d : cache) {
                if (forceFetch || d.status != ItemStatus.DELETED)
                    list.add(d);
            }

            return list;
        }
    }

    public Discount(long id, @NonNull String text) {
        this.id = id;
        this.text = text;
    }

    @NonNull
    public static ArrayList<Discount> getAll() {
        // Re-entering lock inside getList is allowed because Java monitors are reentrant.
        synchronized (lock) {
            return getList(false);
        }
    }

    /**
     * Inserts only the id and text, and leaves the cache and protocol alone; callers treat -1 as
     * the single failure value.
     */
    public static long insertDiscount(SQLiteDatabase db, long discountId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("DiscountID", discountId);
        cv.put("DiscountText", name);

        try {
            long retval = db.insertOrThrow("Discounts", null, cv);

            // insertOrThrow reports some failures with a negative row id instead of an exception,
            // so both paths give -1.
            if (retval < 0) {
                AppLogger.wtf("Discount.insertDiscount: unknown error '" + retval + "' inserting discount with ID " + discountId + ".");
                return -1;
            }

            return discountId;
        } catch (SQLException e) {
            AppLogger.wtfException("Discount.insertDiscount: error inserting discount with ID " + discountId + ".", e);
            return -1;
        }
    }

    /**
     * The order here fixes the indexes read by fromCursor (0 id through 9 IsChangedLocally);
     * reordering entries breaks fromCursor.
     */
    public static final String[] columns = new String[]{
            "DiscountID",
            "IFNULL(DiscountText,'')",
            "IFNULL(DiscountPercentage,0)",
            "DiscountType",
            "DiscountUsage",
            "SortIndex",
            "Status",
            "IFNULL(MemoText,'')",
            "ChangedDateTimeUTC",
            "IsChangedLocally"
    };

    /**
     * reset runs all pending tasks before the cache is cleared and the table is read again.
     */
    public static void ensureLoaded() {
        synchronized (lock) {
            if (!loaded) {
                reset();

                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                try (Cursor c = db.query("Discounts", columns, null, null, null, null, null)) {
                    while (c.moveToNext())
                        cache.add(fromCursor(c));
                }
                loaded = true;
            }
        }
    }

    /**
     * Setting loaded to false makes the next lookup reload from the table, which is now empty; the
     * protocol entry is written after lock is released.
     */
    public static void deleteAll() {
        synchronized (lock) {
            SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            db.execSQL("DELETE FROM Discounts");
            cache.clear();
            loaded = false;
        }

        ProtocolEntry.log(-1, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.DISCOUNT);
    }

    /**
     * Pending tasks run outside lock, and only afterwards is the cache emptied.
     */
    public static void reset() {
        PendingTask.runAllPending();
        synchronized (lock) {
            cache.clear();
            loaded = false;
        }
    }

    @NonNull
    public static Discount create() {
        // Reading MAX(DiscountID) and inserting happen in one transaction; with ids up to 7 the
        // new id is 8, and with an empty table it is 1.
        long newDiscountId = CashboxDbHelper.runInTransaction(transactionDb -> {
            SQLiteDatabase db = (SQLiteDatabase) transactionDb;
            String maxDiscountIdQuery = "SELECT MAX(DiscountID) FROM Discounts";
            long maxDiscountId;
            try (android.database.Cursor maxCursor = db.rawQuery(maxDiscountIdQuery, null)) {
                // An empty table gives NULL, which counts as 0.
                maxDiscountId = maxCursor.moveToFirst() && !maxCursor.isNull(0) ? maxCursor.getLong(0) : 0L;
            } catch (SQLException e) {
                AppLogger.wtfException("Discount.createNewDiscount: error querying max discount ID.", e);
                return -1L;
            }

            long discountId = maxDiscountId + 1;

            return insertDiscount(db, discountId,"");
        });

        // Either a failed max query or a failed insert lands here, and no cache entry is made.
        if (newDiscountId == -1)
            return noDiscount;

        Discount discount = new Discount(newDiscountId, "");
        discount.toggleState();
        // The object is added even if the cache is not loaded yet; a later ensureLoaded calls
        // reset, drops it and reloads the row from the table.
        synchronized (lock) {
            cache.add(discount);
        }

        ProtocolEntry.logCreated(newDiscountId, "", EntityType.DISCOUNT);

        return discount;
    }

    /**
     * Negative ids never reach the database: -2 and -3 give their sentinels, and any other
     * negative id, such as -7, gives noDiscount.
     */
    @NonNull
    public static Discount createWithId(long discountId, String name) {
        if (discountId == -2)
            return notAllowedDiscount;
        if (discountId == -3)
            return anyDiscount;
        if (discountId < 0)
            return noDiscount;

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);

        // A failed insert, for example one that throws and is caught in insertDiscount, yields
        // noDiscount and leaves the cache unchanged.
        if (insertDiscount(db, discountId, name) == -1)
            return noDiscount;

        Discount result = new Discount(discountId, name);
        result.toggleState();
        synchronized (lock) {
            cache.add(result);
        }

        ProtocolEntry.logCreated(discountId, name, EntityType.DISCOUNT);
        return result;
    }

    /**
     * Expects the column order of columns; each NULL column falls back to -1, "", 0 or 0.0.
     */
    @NonNull
    public static Discount fromCursor(Cursor c) {
        Discount result = new Discount(c.isNull(0) ? -1 : c.getLong(0), c.isNull(1) ? "" : c.getString(1));
        result.percentage = c.isNull(2) ? 0.0 : c.getDouble(2);
        result.type = c.isNull(3) ? 0 : c.getInt(3);
        result.usage = c.isNull(4) ? 0 : c.getInt(4);
        result.sortIndex = c.isNull(5) ? 0 : c.getInt(5);
        result.status = ItemStatus.fromCode(c.isNull(6) ? 0 : c.getInt(6));
        result.memoText = c.isNull(7) ? "" : c.getString(7);
        // Rebuilds the revision and stamp pair from the two columns that execute writes from
        // snapshot.revision and snapshot.stamp.
        Snapshot snapshot = new Snapshot(c.isNull(9) ? 0 : c.getInt(9), Utility.parseDateTimeDbUtc(c.isNull(8) ? null : c.getString(8), false));
        result.state.set(snapshot);

        return result;
    }

    @NonNull
    public static Discount getById(long discountId) {
        if (discountId == -2)
            return notAllowedDiscount;
        if (discountId == -3)
            return anyDiscount;
        if (discountId < 0)
            return noDiscount;

        synchronized (lock) {
            ensureLoaded();

            for (Discount d : cache) {
                if (d.id == discountId)
                    return d;
            }
        }

        return noDiscount;
    }

    public static int countWithFlags(int flags) {
        synchronized (lock) {
            ensureLoaded();

            int result = 0;
            for (Discount d : cache) {
                // Counts a discount if its usage shares a bit with flags and it is neither deleted
                // nor invisible; usage 5 with flags 4 counts, and flags 0 counts nothing.
                if ((d.usage & flags) > 0 && d.status != ItemStatus.DELETED && d.status != ItemStatus.INVISIBLE)
                    ++result;
            }

            return result;
        }
    }

    public final void setPercentage(double percentage) {
        // Doubles are compared through compareDoubles, so an equal value neither logs nor calls
        // toggleState.
        if (Utility.compareDoubles(this.percentage, percentage) == 0)
            return;

        ProtocolEntry.logWithResource(R.string.lbl_discountPercentage, id, text,
                Double.toString(this.percentage), Double.toString(percentage),
                EntityType.DISCOUNT
        );

        this.percentage = percentage;
        toggleState();
    }

    public final void setText(String name) {
        // A null name is stored as "", so text stays non-null for later equals calls.
        if (name == null)
            name = "";
        if (text.equals(name))
            return;

        // The new name is passed as the entry's label as well as its new value.
        ProtocolEntry.logWithResource(R.string.lbl_discountText, id, name, text, name, EntityType.DISCOUNT);

        text = name;
        toggleState();
    }

    public final void setType(int type) {
        if (this.type == type)
            return;

        ProtocolEntry.logWithResource(R.string.lbl_discountType, id, text,
                Integer.toString(this.type), Integer.toString(type),
                EntityType.DISCOUNT
        );

        this.type = type;
        toggleState();
    }

    public final void setMemoText(String memoText) {
        if (memoText == null)
            memoText = "";
        if (this.memoText.equals(memoText))
            return;

        ProtocolEntry.logWithResource(R.string.lbl_memoText, id, text, this.memoText, memoText, EntityType.DISCOUNT);

        this.memoText = memoText;
        toggleState();
    }

    public final void setSortIndex(int sortIndex) {
        setOrder(sortIndex);
    }

    public final String getText() {
        return text;
    }

    public final void save() {
        execute();
    }

    /**
     * Unlike the other setters, a change of order writes no protocol entry.
     */
    public final void setOrder(int order) {
        if (this.sortIndex == order)
            return;

        this.sortIndex = order;
        toggleState();
    }

    public final void setStatus(ItemStatus status) {
        if (this.status == status)
            return;

        // The entry records the status labels, not their codes.
        ProtocolEntry.logWithResource(R.string.lbl_status, id, text, this.status.getLabel(), status.getLabel(), EntityType.DISCOUNT);

        this.status = status;
        toggleState();
    }

    @Override
    public final String getLabel() {
        return text;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.DISCOUNT;
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final void execute() {
        try {
            Snapshot snapshot = state.get();

            SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            // The strings pass through sqlEscape, while the numbers and the id are concatenated
            // directly.
            db.execSQL("UPDATE Discounts SET " +
                    " DiscountText=" + Utility.sqlEscape(text) + ", " +
                    "DiscountPercentage=" + this.percentage + ", " +
                    "DiscountType=" + this.type + ", " +
                    "DiscountUsage=" + this.usage + ", " +
                    "SortIndex=" + this.sortIndex + ", " +
                    "Status=" + this.status.code + ", " +
                    "MemoText=" + Utility.sqlEscape(memoText) + ", " +
                    "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(snapshot.stamp) + "', " +
                    "IsChangedLocally=" + snapshot.revision + "  " +
                    "WHERE DiscountID=" + id);

        } catch (SQLException e) {
            // The exception is only logged, so callers of save get no sign that the write failed.
            AppLogger.wtfException("Discount.saveToDB: unexpected error.", e);
        }
    }
}
