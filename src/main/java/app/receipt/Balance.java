/*
 * Keeps rows of the Balances table as Balance objects in a static cache keyed by id. ensureLoaded
 * fills the cache in full on first use under lock, and reset or the delete methods clear it.
 * Lookups and lists read only this cache, and findById and findByCustomer return the shared EMPTY
 * object instead of null. create picks the next id in the configured number range, and insert2
 * inserts the row before the object is cached and saved. Setters that change a value call save,
 * and execute writes all fields back with one UPDATE. Totals and labels are summed from the
 * BalancePosition entries whose balanceId matches.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import text.util.StringUtils;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import enums.BarcodeTypes;
import logging.ExceptionLogger;
import time.DateTime;

public final class Balance extends PendingTask
{

    /**
     * Shared sentinel with id -1 that findById, findByCustomer and insert2 return where no balance
     * fits, so callers compare against it instead of testing for null.
     */
    public static final Balance EMPTY = new Balance(-1);
    /**
     * Every loaded balance, keyed by Long id. ensureLoaded and insert2 fill it, and reset,
     * deleteAll and deleteByType empty it. Iteration follows HashMap order, so the list methods
     * return unsorted results.
     */
    public static final HashMap cache = new HashMap();
    /**
     * True once ensureLoaded has read the whole table. It is cleared together with cache, so the
     * next lookup reloads from the database.
     */
    public static boolean loaded = false;
    /**
     * Monitor for loading and clearing cache and loaded.
     */
    public static final Object lock = new Object();
    public final long id;
    public int type;
    public String number;
    public String text;
    public ItemStatus status;
    public int sortIndex;
    public String memoText;
    public long parentId;
    public long customerId;
    public String imagePath;
    public int rating;
    /**
     * fromCursor reads these columns by index, so the order must stay fixed: 8 and 9 are the
     * change time and local-change flag, and 13 and 14 are the validity dates. IFNULL supplies
     * defaults in SQL for most columns, which leaves the id, the change columns and the dates as
     * the only possible nulls.
     */
    public static final String BALANCE_COLUMNS[] = {
        "BalanceID", "IFNULL(BalanceType,0)", "IFNULL(BalanceNumber,'')", "IFNULL(BalanceText,'')", "IFNULL(Status,0)", "IFNULL(SortIndex,0)", "IFNULL(MemoText,'')", "IFNULL(ParentBalanceID,-1)", "ChangedDateTimeUTC", "IsChangedLocally", 
        "IFNULL(CustomerID,-1)", "IFNULL(ImagePath,'')", "IFNULL(Rating,0)", "ValidFrom", "ValidTo"
    };
    /**
     * Null means unset. execute writes a null date as an empty string.
     */
    public DateTime validFrom;
    public DateTime validTo;

    /**
     * A new balance starts with type 1, status active, sort index 10, and no parent or customer
     * (both -1). The id is final.
     */
    public Balance(long elementId)
    {
        type = 1;
        number = "";
        text = "";
        status = ItemStatus.ACTIVE;
        sortIndex = 10;
        memoText = "";
        parentId = -1L;
        customerId = -1L;
        imagePath = "";
        rating = 0;
        id = elementId;
    }

    /**
     * Returns the non-deleted balances of the given type, including invisible ones.
     */
    public static ArrayList findByType(int filterType)
    {
        ensureLoaded();
        ArrayList arraylist = new ArrayList();
        Balance balance;
        for(Iterator iterator = cache.values().iterator(); iterator.hasNext();)
        {
            balance = (Balance)iterator.next();
            if(balance.status == ItemStatus.DELETED || balance.type != filterType)
            {
                continue;
            }
            arraylist.add(balance);
        }

        return arraylist;
    }

    /**
     * The list is new, but its elements are the cached objects, so changing them changes the
     * cache.
     */
    public static ArrayList listAll(boolean includeDeleted)
    {
        ensureLoaded();
        ArrayList arraylist = new ArrayList();
        Balance balance;
        for(Iterator iterator = cache.values().iterator(); iterator.hasNext();)
        {
            balance = (Balance)iterator.next();
            if(!includeDeleted && balance.status == ItemStatus.DELETED)
            {
                continue;
            }
            arraylist.add(balance);
        }

        return arraylist;
    }

    /**
     * Returns non-deleted balances of type 1. Invisible ones are left out unless includeInvisible
     * is true.
     */
    public static ArrayList listCoupons(boolean includeInvisible)
    {
        ensureLoaded();
        ArrayList arraylist = new ArrayList();
        Balance balance;
        for(Iterator iterator = cache.values().iterator(); iterator.hasNext();)
        {
            balance = (Balance)iterator.next();
            if(balance.status == ItemStatus.DELETED || !includeInvisible && balance.status == ItemStatus.INVISIBLE || balance.type != 1)
            {
                continue;
            }
            arraylist.add(balance);
        }

        return arraylist;
    }

    public static void ensureLoaded()
    {
        synchronized(lock)
        {
            if(loaded)
            {
                return;
            }
            // reset takes lock again, which a reentrant Java monitor allows. It runs pending tasks
            // first and then clears the cache.
            reset();
            SQLiteDatabase sqlitedatabase = CashboxDbHelper.getCheckedDatabase(false);
            // There is no selection, so soft-deleted rows are cached too, and each list method
            // filters by status.
            Cursor cursor = sqlitedatabase.query("Balances", BALANCE_COLUMNS, null, null, null, null, null);
            while(cursor.moveToNext())
            {
                Balance balance = fromCursor(cursor);
                cache.put(Long.valueOf(balance.id), balance);
            }
            cursor.close();
            // If the query or a row throws, this line is never reached, so the next call tries
            // again.
            loaded = true;
        }
    }

    /**
     * Deletes the rows physically rather than by status and drops the cache, so the next lookup
     * reloads an empty table. The protocol entry has id -1 because no single balance is meant.
     */
    public static void deleteAll()
    {
        synchronized(lock)
        {
            SQLiteDatabase sqlitedatabase = CashboxDbHelper.getCheckedDatabase(false);
            sqlitedatabase.execSQL("DELETE FROM Balances");
            cache.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.BALANCE);
    }

    public static void deleteByType(int filterType)
    {
        SQLiteDatabase sqlitedatabase = CashboxDbHelper.getCheckedDatabase(false);
        // The filter matches the stored code of the type, not the type itself.
        sqlitedatabase.execSQL((new StringBuilder("DELETE FROM Balances WHERE BalanceType = ")).append(BarcodeTypes.toCode(filterType)).toString());
        // The whole cache is cleared, not just this type, so every balance reloads on next use.
        cache.clear();
        loaded = false;
        StringBuilder prefix = new StringBuilder();
        ExceptionLogger.appendLabel(DbUtility.resources, CommonUtils.paymentLabelRes(filterType), prefix, ": ");
        String msg = ExceptionLogger.buildLabel(DbUtility.resources, R.string.txt_dataDeleted, prefix);
        ProtocolEntry.log(-1L, "", msg, EntityType.BALANCE);
    }

    public static void reset()
    {
        runAllPending();
        synchronized(lock)
        {
            cache.clear();
            loaded = false;
        }
    }

    /**
     * Creates and persists a balance. Its id is one above the highest id in the range set by
     * NUMBER_RANGE_MIN_ID and NUMBER_RANGE_MAX_ID, and its sort index is 10 above the highest sort
     * index in that range.
     */
    public static Balance create(int newType)
    {
        DBManager.cleanupCaches();
        long minId = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        String cols[] = {"MAX(BalanceID)", "MAX(SortIndex)"};
        String selection = StringUtils.appendRange(minId, "BalanceID>=", " AND BalanceID<=").append(maxId).toString();
        String limit = "1";
        long newId = minId;
        int newSortIndex;
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        // next ID and sort index after the highest ones within the configured number range
        try(Cursor c = db.query("Balances", cols, selection, null, null, null, null, limit))
        {
            newSortIndex = 10;
            if(c.moveToFirst())
            {
                // MAX over an empty range is NULL, so minId stands in. For a range of 1000 to
                // 1999, a highest id of 1005 gives 1006, and no rows gives 1001. A highest value
                // of 0 leaves newId at minId.
                long highestId = c.isNull(0) ? minId : c.getLong(0);
                if(highestId != 0L)
                    newId = 1L + highestId;
                // A highest SortIndex of 40 gives 50, and no rows gives 10.
                newSortIndex += c.isNull(1) ? 0 : c.getInt(1);
            }
        }
        return insert2(newId, newType, "", newSortIndex);
    }

    /**
     * Inserts a row holding only id, type code, text and sort index, then builds the matching
     * object. An id of -1 returns EMPTY without touching the database, and null text becomes
     * empty.
     */
    public static Balance insert2(long newBalanceId, int newType, String newText, int newSortIndex)
    {
        if(newBalanceId == -1L)
            return EMPTY;
        if(newText == null)
            newText = "";
        ContentValues values = new ContentValues();
        values.put("BalanceID", Long.valueOf(newBalanceId));
        values.put("BalanceType", Integer.valueOf(BarcodeTypes.toCode(newType)));
        values.put("BalanceText", newText);
        values.put("SortIndex", Integer.valueOf(newSortIndex));
        // The row must exist before save, because execute only updates rows and never inserts
        // them.
        CashboxDbHelper.getCheckedDatabase(false).insert("Balances", null, values);
        Balance balance = new Balance(newBalanceId);
        balance.type = newType;
        balance.text = newText;
        balance.sortIndex = newSortIndex;
        balance.save();
        // Putting into a cache that isn't loaded yet does no harm: the next ensureLoaded clears it
        // and rereads the row from the table.
        cache.put(Long.valueOf(newBalanceId), balance);
        ProtocolEntry.logCreated(newBalanceId, balance.text, EntityType.BALANCE);
        return balance;
    }

    /**
     * Reads one row of a BALANCE_COLUMNS query by index. Nulls become the constructor defaults,
     * except that sort index becomes 0.
     */
    public static Balance fromCursor(Cursor cursor)
    {
        long tempId = cursor.isNull(0) ? -1L : cursor.getLong(0);
        Balance balance = new Balance(tempId);
        int iType = cursor.isNull(1) ? 0 : cursor.getInt(1);
        // map the stored code back to its type, falling back to 1
        int types[] = BarcodeTypes.typesFor(3);
        int j = types.length;
        int i = 0;
        do
        {
            if(i >= j)
            {
                i = 1;
                break;
            }
            int barcodeType = types[i];
            if(BarcodeTypes.toCode(barcodeType) == iType)
            {
                i = barcodeType;
                break;
            }
            i++;
        } while(true);
        balance.type = i;
        balance.number = cursor.isNull(2) ? "" : cursor.getString(2);
        balance.text = cursor.isNull(3) ? "" : cursor.getString(3);
        balance.status = ItemStatus.fromCode(cursor.isNull(4) ? 0 : cursor.getInt(4));
        balance.sortIndex = cursor.isNull(5) ? 0 : cursor.getInt(5);
        balance.memoText = cursor.isNull(6) ? "" : cursor.getString(6);
        balance.parentId = cursor.isNull(7) ? -1L : cursor.getLong(7);
        balance.customerId = cursor.isNull(10) ? -1L : cursor.getLong(10);
        balance.imagePath = cursor.isNull(11) ? "" : cursor.getString(11);
        balance.rating = cursor.isNull(12) ? 0 : cursor.getInt(12);
        String dbValue = cursor.isNull(13) ? "" : cursor.getString(13);
        balance.validFrom = Utility.parseDateTime(dbValue, CashboxDbHelper.timestampMillisFormat, true);
        String dbValue2 = cursor.isNull(14) ? "" : cursor.getString(14);
        balance.validTo = Utility.parseDateTime(dbValue2, CashboxDbHelper.timestampMillisFormat, true);
        int changedLocally;
        if(!cursor.isNull(9))
            changedLocally = cursor.getInt(9);
        else
            changedLocally = 0;
        // execute writes revision to IsChangedLocally and stamp to ChangedDateTimeUTC, the same
        // two columns read here into the state.
        Snapshot snapshot = new Snapshot(changedLocally, Utility.parseDateTimeDbUtc(cursor.isNull(8) ? null : cursor.getString(8), false));
        balance.state.set(snapshot);
        return balance;
    }

    /**
     * Soft-deleted balances stay in the cache and are returned. An unknown id gives EMPTY.
     */
    public static Balance findById(long balanceId)
    {
        Balance b;
        ensureLoaded();
        b = (Balance)cache.get(Long.valueOf(balanceId));
        if(b == null)
            b = EMPTY;
        return b;
    }

    /**
     * Finds the first non-deleted type-3 balance for the customer, and with several matches
     * HashMap order decides which one that is. With no match and createNew set, it creates a
     * type-3 balance and links the customer. A customer id of -1, or no match without createNew,
     * gives EMPTY.
     */
    public static Balance findByCustomer(long customerId, boolean createNew)
    {
        if(customerId != -1L)
        {
            ensureLoaded();
            Balance b = null;
            for(Iterator iterator = cache.values().iterator(); iterator.hasNext();)
            {
                Balance balance = (Balance)iterator.next();
                if(balance.status == ItemStatus.DELETED || balance.type != 3 || balance.customerId != customerId)
                    continue;
                b = balance;
                break;
            }
            if(b == null && createNew)
            {
                b = create(3);
                b.setCustomer(customerId);
            }
            if(b != null)
                return b;
        }
        return EMPTY;
    }

    /**
     * Sums getTotalAmount over this balance's positions. A balance with no positions totals 0.
     */
    public double totalValue()
    {
        double total = 0;
        for (BalancePosition position : (ArrayList<BalancePosition>) getLines()) {
            total += position.getTotalAmount();
        }

        return total;
    }

    /**
     * Same sum, limited to the positions BalancePosition.findByBalanceAndProduct returns for this
     * balance and the product.
     */
    public double totalValueFor(long productId)
    {
        double total = 0;
        for (BalancePosition position : (ArrayList<BalancePosition>) BalancePosition.findByBalanceAndProduct(id, productId)) {
            total += position.getTotalAmount();
        }

        return total;
    }       
    
    /**
     * If A's parent is B and B has none, depth(A) = 1 + depth(B) = 1 + 0 = 1. A parent id missing
     * from the cache resolves to EMPTY, whose parentId is -1, so the chain ends there.
     */
    public int depth()
    {
        if(parentId == -1L)
            return 0;
        else
            return 1 + findById(parentId).depth();
    }

    /**
     * Scans the whole BalancePosition.balances list, so the cost grows with all positions, not
     * only this balance's.
     */
    public ArrayList getLines()
    {
        BalancePosition.ensureLoaded();
        ArrayList arraylist = new ArrayList();
        BalancePosition position;
        for(Iterator iterator = ((ArrayList)BalancePosition.balances).iterator(); iterator.hasNext();)
        {
            position = (BalancePosition)iterator.next();
            if(position.balanceId != id)
                continue;
            arraylist.add(position);
        }

        return arraylist;
    }

    /**
     * Treats number as lines separated by \n and checks whether needle is one whole line. With
     * number "A1\nB2\nC3", needle "B2" matches the "\nB2\n" test, but "B" passes none of the four
     * tests.
     */
    public boolean hasNumberLine(String needle)
    {
        if(needle != null && needle.length() != 0 && number.length() != 0)
        {
            if(number.equals(needle))
                return true;
            if(number.startsWith((new StringBuilder(String.valueOf(needle))).append("\n").toString()))
                return true;
            if(number.endsWith((new StringBuilder("\n")).append(needle).toString()))
                return true;
            return number.contains((new StringBuilder("\n")).append(needle).append("\n").toString());
        } else
        {
            return false;
        }
    }

    /**
     * The string setters share a pattern: null becomes empty, and an unchanged value does nothing.
     * Otherwise the change is logged before assigning, while the old value is still in the field,
     * and then saved.
     */
    public void setNumber(String newValue)
    {
        if(newValue == null)
            newValue = "";
        if(number.equals(newValue))
        {
            return;
        } else
        {
            ProtocolEntry.logWithResource(R.string.lbl_number, id, text, number, newValue, EntityType.BALANCE);
            number = newValue;
            save();
            return;
        }
    }

    public void setText(String newValue)
    {
        if(newValue == null)
            newValue = "";
        if(text.equals(newValue))
        {
            return;
        } else
        {
            // Both the name and the old value passed to the log are the text before the change.
            ProtocolEntry.logWithResource(R.string.lbl_text, id, text, text, newValue, EntityType.BALANCE);
            text = newValue;
            save();
            return;
        }
    }

    public void setCustomer(long newValue)
    {
        if(customerId == newValue)
        {
            return;
        } else
        {
            // Both customers are logged by label, and -1 stands for no customer.
            ProtocolEntry.logWithResource(R.string.lbl_customer, id, text, Customer.getById(customerId).getLabel(), Customer.getById(newValue).getLabel(), EntityType.BALANCE);
            customerId = newValue;
            save();
            return;
        }
    }

    public void setImagePath(String newValue)
    {
        if(newValue == null)
            newValue = "";
        if(imagePath.equals(newValue))
        {
            return;
        } else
        {
            ProtocolEntry.logWithResource(R.string.lbl_image, id, text, imagePath, newValue, EntityType.BALANCE);
            imagePath = newValue;
            save();
            return;
        }
    }

    public void setMemoText(String newValue)
    {
        if(newValue == null)
            newValue = "";
        if(memoText.equals(newValue))
        {
            return;
        } else
        {
            ProtocolEntry.logWithResource(R.string.lbl_memoText, id, text, memoText, newValue, EntityType.BALANCE);
            memoText = newValue;
            save();
            return;
        }
    }

    public void setParent(long newValue)
    {
        // Unchanged values and making the balance its own parent are ignored. -1 removes the
        // parent.
        if(parentId != newValue && newValue != id)
        {
            ProtocolEntry.logWithResource(R.string.lbl_warehouseParent, id, text, findById(parentId).getLabel(), findById(newValue).getLabel(), EntityType.BALANCE);
            parentId = newValue;
            save();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Unlike the other setters, this saves without a protocol entry.
     */
    public void setSortIndex(int newValue)
    {
        if(sortIndex == newValue)
        {
            return;
        } else
        {
            sortIndex = newValue;
            save();
            return;
        }
    }

    public void setStatus(ItemStatus newValue)
    {
        if(status == newValue)
        {
            return;
        } else
        {
            // Setting DELETED here logs a status change, not the deletion entry that cancel
            // writes.
            ProtocolEntry.logWithResource(R.string.lbl_status, id, text, status.getLabel(), newValue.getLabel(), EntityType.BALANCE);
            status = newValue;
            save();
            return;
        }
    }

    public void setValidFrom(DateTime newValue)
    {
        // Both null, or both equal, counts as no change. A change from or to null is logged, with
        // dates formatted by Utility.dotDate.
        if(validFrom != null || newValue != null)
        {
            if(validFrom != null && newValue != null && validFrom.equals(newValue))
                return;
        } else
        {
            return;
        }
        StringBuilder label = new StringBuilder();
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_valid, label, " ");
        ProtocolEntry.logChanged(EntityType.BALANCE, id, text, ExceptionLogger.buildLabel(DbUtility.resources, R.string.lbl_dateFrom, label), 
                Utility.formatDateTimeOrNull(validFrom, Utility.dotDate, false), Utility.formatDateTimeOrNull(newValue, Utility.dotDate, false));
        validFrom = newValue;
        save();
    }

    /**
     * Same rules as setValidFrom, applied to the end date and its date-to label.
     */
    public void setValidTo(DateTime newValue)
    {
        if(validTo != null || newValue != null)
        {
            if(validTo != null && newValue != null && validTo.equals(newValue))
                return;
        } else
        {
            return;
        }
        StringBuilder label = new StringBuilder();
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_valid, label, " ");
        ProtocolEntry.logChanged(EntityType.BALANCE, id, text, ExceptionLogger.buildLabel(DbUtility.resources, R.string.lbl_dateTo, label), 
                Utility.formatDateTimeOrNull(validTo, Utility.dotDate, false), Utility.formatDateTimeOrNull(newValue, Utility.dotDate, false));
        validTo = newValue;
        save();
    }

    @Override
    public void cancel()
    {
        // Soft delete that keeps the row and the cache entry: findById still returns the balance,
        // but the list methods drop it. A second call does nothing.
        if(status == ItemStatus.DELETED)
        {
            return;
        } else
        {
            ProtocolEntry.logDeleted(id, text, EntityType.BALANCE);
            status = ItemStatus.DELETED;
            save();
            return;
        }
    }

    @Override
    public String getLabel()
    {
        // Switches on the stored code of type. Code 1 shows number, then " - text" if text isn't
        // empty, then the total to two decimals. Code 2 shows the customer's label and the total.
        // Any other code gives text alone. Both labelled cases call totalValue, so each label
        // scans the positions.
        switch(BarcodeTypes.toCode(type))
        {
        case 1:
        {
            StringBuilder builder = new StringBuilder();
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_coupon, builder, " ");
            builder.append(number).append(text.length() <= 0 ? "" : (new StringBuilder(" - ")).append(text).toString()).append(" (").append(Utility.formatRounded(totalValue(), 2, Utility.twoDecimalFormat)).append(" ");
            return ExceptionLogger.formatCurrencySuffix(SettingKey.CURRENCY, builder, ")");
        }

        case 2:
        {
            StringBuilder builder = new StringBuilder();
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_credit, builder, " ");
            builder.append(Customer.getById(customerId).getLabel()).append(" (").append(Utility.formatRounded(totalValue(), 2, Utility.twoDecimalFormat)).append(" ");
            return ExceptionLogger.formatCurrencySuffix(SettingKey.CURRENCY, builder, ")");
        }
        }
        return text;
    }

    @Override
    public EntityType getKind()
    {
        return EntityType.BALANCE;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String[] getValues()
    {
        // With a customer, the array grows to 11 and indices 3 to 10 take the customer's first
        // eight values. arraycopy throws if Customer.getValues returns fewer than eight.
        String d[] = { getLabel(), number, memoText };
        if(customerId != -1L) {
            String c[] = Customer.getById(customerId).getValues();
            d = Arrays.copyOf(d, 11);
            System.arraycopy(c, 0, d, 3, 8);
        }
        return d;
    }

    @Override
    public void execute()
    {
        // Writes every field into the existing row with one UPDATE. Strings go through
        // Utility.sqlEscape, numbers are appended as they are, and unset validity dates become
        // empty strings. A SQLException is logged and swallowed, so the caller sees no failure.
        SQLiteDatabase dbWritable;
        SQLException ex;
        try {
            Snapshot desiredState = (Snapshot) state.get();
            dbWritable = CashboxDbHelper.getCheckedDatabase(false);
            StringBuilder query = new StringBuilder();
            query.append("UPDATE Balances SET ");
            // The type is written as its code, matching insert2 and fromCursor.
            query.append(" BalanceType=").append(BarcodeTypes.toCode(type)).append(", ");
            query.append("BalanceNumber=").append(Utility.sqlEscape(number)).append(", ");
            query.append("BalanceText=").append(Utility.sqlEscape(text)).append(", ");
            query.append("Status=").append(status.code).append(", ");
            query.append("SortIndex=").append(sortIndex).append(", ");
            query.append("MemoText=").append(Utility.sqlEscape(memoText)).append(", ");
            query.append("ParentBalanceID=").append(parentId).append(", ");
            query.append("ChangedDateTimeUTC='").append(Utility.formatDateTimeMillisUtc(desiredState.stamp)).append("', ");
            query.append("IsChangedLocally=").append(desiredState.revision).append(", ");
            query.append("CustomerID=").append(customerId).append(", ");
            query.append("ImagePath=").append(Utility.sqlEscape(imagePath)).append(", ");
            query.append("Rating=").append(rating).append(", ");
            query.append("ValidFrom='").append(validFrom != null ? validFrom.format(CashboxDbHelper.timestampMillisFormat) : "").append("', ");
            query.append("ValidTo='");
            query.append(validTo != null ? validTo.format(CashboxDbHelper.timestampMillisFormat) : "");
            query.append("' ");
            query.append(" WHERE BalanceID=").append(id);
            dbWritable.execSQL(query.toString());
        } catch (SQLException e) {
            ex = e;
            AppLogger.wtfTagged("Speedy", (new StringBuilder("SaveToDB: ")).append(ex.getClass().toString()).append("! ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
    }

    // under the names the callers use

    public void save()
    {
        toggleState();
    }

    public DateTime getChangedDateTime()
    {
        return getStamp();
    }

    public String getName()
    {
        return getLabel();
    }

    public double getValue()
    {
        return totalValue();
    }

    public double getTotalValue()
    {
        return totalValue();
    }

    public double getValueForProduct(long productId)
    {
        return totalValueFor(productId);
    }

    // the positions of all products booked on this balance
    public ArrayList getBalancePositions()
    {
        // Applies the same filter as getLines.
        BalancePosition.ensureLoaded();
        ArrayList result = new ArrayList();
        for (Object value : BalancePosition.balances)
        {
            BalancePosition pos = (BalancePosition) value;
            if (pos.balanceId == id)
                result.add(pos);
        }
        return result;
    }
}
