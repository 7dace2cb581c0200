/*
 * CustomerGroup keeps every row of the CustomerGroups table in a static cache, which is filled
 * lazily by load and searched by getAll and getById. Each group is a PendingTask: setters change
 * fields in memory, log a protocol entry for some fields, and call toggleState only when the value
 * really changes. execute later writes every field back in one UPDATE, taking the change time and
 * local-change flag from the Snapshot kept in state. createNew picks the next free ID within the
 * configured number range and inserts a bare row through create. LOCK guards the cache and the
 * loaded flag in load, deleteAll and clearCache.
 */
package app.customer;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.SQLException;

public class CustomerGroup extends PendingTask {
    /**
     * The array order fixes the cursor indices that fromCursor reads, so a column can only be
     * added at the end unless every index there is changed too.
     */
    public static final String[] COLUMNS = new String[] {
        "CustomerGroupID",    // 0
        "CustomerGroupText",  // 1
        "BgColor",            // 2
        "TextColor",          // 3
        "SortIndex",          // 4
        "Status",             // 5
        "DiscountID",         // 6
        "ChangedDateTimeUTC", // 7
        "IsChangedLocally",   // 8
        "DisplayMode",        // 9
        "DisplaySettings",    // 10
        "Cashboxes"           // 11
    };
    public static final CustomerGroup EMPTY = new CustomerGroup(-1);

    public static final Object LOCK = new Object();
    /**
     * Once true, load returns at once; deleteAll and clearCache set it back to false so the next
     * load reads the table again.
     */
    public static boolean loaded = false;
    public static final ArrayList cache = new ArrayList();


    public final long groupId;
    public final long id; // the same as groupId, under the name many callers use
    public String text = "";
    public String bgColor = "";
    public String textColor = "";
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE;
    public long discountId = -1;
    public int displayMode = 0;
    public String displaySettings = "";
    public String cashboxes = "";
    /**
     * Cached result of isInCurrentCashbox; null means it must be worked out again.
     */
    public Boolean cashboxMatch = null;

    public CustomerGroup(long id) {
        this.groupId = id;
        this.id = id;
    }

    /**
     * Calls load first, then copies from the cache, so the returned list can be changed without
     * touching the cache.
     */
    public static ArrayList getAll(boolean includeDeleted) {
        load();
        ArrayList result = new ArrayList();
        for (CustomerGroup g : (ArrayList<CustomerGroup>) cache) {
            if (!includeDeleted && g.getStatus() == ItemStatus.DELETED) {
                continue;
            }
            result.add(g);
        }
        return result;
    }

    /**
     * The loaded check sits inside the lock, so two threads calling at once still read the table
     * only once.
     */
    public static void load() {
        synchronized (LOCK) {
            if (loaded) return;
            clearCache();
            Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("CustomerGroups", COLUMNS, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    cache.add(fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            loaded = true;
        }
    }

    /**
     * The protocol entry is written after the lock is released; the cleared flag makes the next
     * load read the now empty table.
     */
    public static void deleteAll() {
        synchronized (LOCK) {
            CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM CustomerGroups");
            cache.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.CUSTOMERGROUP);
    }

    public static void clearCache() {
        // runAllPending runs before the lock is taken, and only then is the cache dropped.
        runAllPending();
        synchronized (LOCK) {
            cache.clear();
            loaded = false;
        }
    }

    /**
     * Derives the next ID and sort index from the largest values found by the query, then inserts
     * through create.
     */
    public static CustomerGroup createNew() {
        DBManager.cleanupCaches();
        long minId = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        String[] cols = { "MAX(CustomerGroupID)", "MAX(SortIndex)" };
        String whereClause = aavax.xml.stream.a_2.m(minId, "CustomerGroupID>=", " AND CustomerGroupID<=").append(maxId).toString();
        long newId = minId;
        int sort = 10;
        try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("CustomerGroups", cols, whereClause, null, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                // A NULL maximum means the range has no group yet. Example with min 1000: no rows
                // gives existingId 1000 and newId 1001, while a max of 1005 gives 1006.
                long existingId = cursor.isNull(0) ? minId : cursor.getLong(0);
                newId = existingId == 0 ? minId : existingId + 1;
                // New groups go ten past the largest sort index, for example 30 becomes 40, or 10
                // when none is set.
                sort = 10 + (cursor.isNull(1) ? 0 : cursor.getInt(1));
            }
        }
        return create(sort, newId, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new));
    }

    /**
     * ID -1 inserts nothing and returns EMPTY. Otherwise only ID, text and sort index are written,
     * and the other columns keep their table defaults.
     */
    public static CustomerGroup create(int sortIndex, long id, String text) {
        if (id == -1) return EMPTY;
        if (text == null) text = "";
        ContentValues cv = new ContentValues();
        cv.put("CustomerGroupID", id);
        cv.put("CustomerGroupText", text);
        cv.put("SortIndex", (int) sortIndex);

        CashboxDbHelper.getCheckedDatabase(false).insert("CustomerGroups", null, cv);

        CustomerGroup item = new CustomerGroup(id);
        item.text = text;
        item.sortIndex = sortIndex;
        item.toggleState();

        // Added without taking LOCK; if the cache is not loaded yet, the next load clears it and
        // reads the inserted row from the table instead.
        cache.add(item);
        ProtocolEntry.logCreated(id, item.text, EntityType.CUSTOMERGROUP);
        return item;
    }

    public static CustomerGroup fromCursor(Cursor cursor) {
        // Indices follow COLUMNS. NULL columns become -1, 0 or "" so that later code never has to
        // check for null.
        CustomerGroup item = new CustomerGroup(cursor.isNull(0) ? -1 : cursor.getLong(0));
        item.text = cursor.isNull(1) ? "" : cursor.getString(1);
        item.bgColor = cursor.isNull(2) ? "" : cursor.getString(2);
        item.textColor = cursor.isNull(3) ? "" : cursor.getString(3);
        item.sortIndex = cursor.isNull(4) ? 0 : cursor.getInt(4);
        item.status = ItemStatus.fromCode(cursor.isNull(5) ? 0 : cursor.getInt(5));
        item.discountId = cursor.isNull(6) ? -1 : cursor.getLong(6);
        item.displayMode = cursor.isNull(9) ? 0 : cursor.getInt(9);
        item.displaySettings = cursor.isNull(10) ? "" : cursor.getString(10);
        item.cashboxes = cursor.isNull(11) ? "" : cursor.getString(11);
        
        item.cashboxMatch = null;

        // Column 8 becomes the revision and column 7 the stamp of the Snapshot, the same pair that
        // execute writes back.
        String mesString = cursor.isNull(7) ? null : cursor.getString(7);
        item.state.set(new Snapshot(
            cursor.isNull(8) ? 0 : cursor.getInt(8),
            Utility.parseDateTimeDbUtc(mesString, false)
        ));
        return item;
    }

    /**
     * A linear search over the cache, which returns EMPTY when nothing matches.
     */
    public static CustomerGroup getById(long id) {
        load();
        for (CustomerGroup item : (ArrayList<CustomerGroup>) cache) {
            if (item.groupId == id) {
                return item;
            }
        }
        return EMPTY;
    }

    public int getBgColorValue() {
        // An empty or unparsable colour string falls back to black, and to white for the text
        // colour below.
        return Utility.parseColorOrDefault(Color.BLACK, bgColor);
    }

    public String getText() {
        return text;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public int getTextColorValue() {
        return Utility.parseColorOrDefault(Color.WHITE, textColor);
    }

    /**
     * cashboxes holds one cashbox name per line. A blank list matches every cashbox; otherwise a
     * line matches when, trimmed, it equals the trimmed CASHBOX_NAME. Example: "Bar\n Terrace "
     * matches "Terrace".
     */
    public final boolean isInCurrentCashbox() {
        if (cashboxMatch == null) {
            if (cashboxes == null || cashboxes.trim().length() == 0) {
                cashboxMatch = Boolean.TRUE;
            } else {
                String[] lines = cashboxes.split("\n");
                String myName = SettingKey.CASHBOX_NAME.getStringValue().trim();
                cashboxMatch = Boolean.FALSE;
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].trim().equals(myName)) {
                        cashboxMatch = Boolean.TRUE;
                    }
                }
            }
        }
        return cashboxMatch;
    }

    public final void setBgColor(String color) {
        if (color == null) color = "";
        if (bgColor.equals(color)) return;
        bgColor = color;
        toggleState();
    }

    public final void setCashboxes(String value) {
        if (cashboxes == null) cashboxes = "";
        if (value == null) value = "";
        if (cashboxes.equals(value)) return;
        
        String entityLabel = text;
        // Newlines become ", " for the log, so "A\nB" is logged as "A, B".
        String oldVal = cashboxes.replace("\n", ", ");
        String newVal = value.replace("\n", ", ");
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, groupId, entityLabel, oldVal, newVal, EntityType.CUSTOMERGROUP);
        
        cashboxes = value;
        // The cached match is reset so isInCurrentCashbox checks the new list.
        cashboxMatch = null;
        toggleState();
    }

    public final void setText(String name) {
        if (name == null) name = "";
        if (text.equals(name)) return;
        
        // The current text is passed both as the entity label and as the old value.
        ProtocolEntry.logWithResource(R.string.lbl_customerGroup, groupId, text, text, name, EntityType.CUSTOMERGROUP);
        text = name;
        toggleState();
    }

    public final void setDiscountId(long id) {
        if (discountId == id) return;
        String entityLabel = text;
        // Both labels are looked up before discountId is replaced, so the log shows the old and
        // the new discount.
        String oldLabel = Discount.getById(discountId).text;
        String newLabel = Discount.getById(id).text;
        ProtocolEntry.logWithResource(R.string.lbl_discount, groupId, entityLabel, oldLabel, newLabel, EntityType.CUSTOMERGROUP);
        discountId = id;
        toggleState();
    }

    public final void setDisplaySettings(String value) {
        if (value == null) value = "";
        if (value.equals(displaySettings)) return;
        displaySettings = value;
        toggleState();
    }

    public final void setSortIndex(int index) {
        if (sortIndex == index) return;
        sortIndex = index;
        toggleState();
    }

    public final void setStatus(ItemStatus newStatus) {
        if (status == newStatus) return;
        String entityLabel = text;
        String oldStatus = status.getLabel();
        String newStatusLabel = newStatus.getLabel();
        ProtocolEntry.logWithResource(R.string.lbl_status, groupId, entityLabel, oldStatus, newStatusLabel, EntityType.CUSTOMERGROUP);
        status = newStatus;
        toggleState();
    }

    public final void setTextColor(String color) {
        if (color == null) color = "";
        if (textColor.equals(color)) return;
        textColor = color;
        toggleState();
    }

    @Override
    public final String getLabel() {
        return getText();
    }

    @Override
    public final EntityType getKind() {
        return EntityType.CUSTOMERGROUP;
    }

    @Override
    public final long getId() {
        return groupId;
    }

    /**
     * Writes all fields in one UPDATE keyed by groupId. The change time and the IsChangedLocally
     * value come from the Snapshot, not from the fields.
     */
    @Override
    public final void execute() {
        try {
            final Snapshot snapshot = (Snapshot) state.get();

            CashboxDbHelper.getCheckedDatabase(false).execSQL("UPDATE CustomerGroups SET "
                + " CustomerGroupText=" + Utility.sqlEscape(text)
                + ", BgColor='" + bgColor.replace("'", "''") + "'"
                + ", TextColor='" + textColor.replace("'", "''") + "'"
                + ", SortIndex=" + sortIndex
                + ", Status=" + status.code
                + ", DiscountID=" + discountId
                + ", ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(snapshot.stamp) + "'"
                + ", IsChangedLocally=" + snapshot.revision
                + ", DisplayMode=" + displayMode
                + ", DisplaySettings=" + Utility.sqlEscape(displaySettings)
                + ", Cashboxes=" + Utility.sqlEscape(cashboxes)
                + " "
                + " WHERE CustomerGroupID=" + groupId);
        } catch (SQLException ex) {
            // The SQL error is logged and swallowed, so the caller sees no failure and the row
            // keeps its old values.
            AppLogger.wtfTagged("Speedy", "SaveToDB: " + ex.getClass().toString() + "! " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Only ACTIVE customers count here, while getAllCached below also keeps any status other than
     * DELETED.
     */
    public ArrayList getActiveItems() {
        ArrayList customers = new ArrayList();
        for (Customer cst : (List<Customer>) Customer.getAllCustomers()) {
            if (cst.status == ItemStatus.ACTIVE && cst.groupId == groupId) {
                customers.add(cst);
            }
        }
        return customers;
    }

    // under the names the callers use

    /** This group's customers that are not deleted, as a new list (the layout editor's tiles). */
    public ArrayList getAllCached() {
        ArrayList customers = new ArrayList();
        for (Customer cst : Customer.getAllCached()) {
            if (cst.status != ItemStatus.DELETED && cst.groupId == groupId) {
                customers.add(cst);
            }
        }
        return customers;
    }

    /**
     * Same as getAll, under another name.
     */
    public static ArrayList loadAll(boolean includeDeleted) {
        return getAll(includeDeleted);
    }

    public String getName() {
        return getText();
    }

    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    public final void save() {
        // Calls toggleState even when nothing has changed.
        toggleState();
    }

    public final void setLayoutData(String value) {
        setDisplaySettings(value);
    }

    public final void setDisplayMode(int mode) {
        if (mode == displayMode) return;
        displayMode = mode;
        toggleState();
    }
}
