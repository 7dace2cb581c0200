/*
 * Keeps user groups from the UserGroups table in a static id-keyed cache that loadAll fills lazily
 * under LOCK, and that getById and getList read. Each group is a PendingTask: its setters compare
 * values, log a ProtocolEntry, change the field and call toggleState, while execute writes all
 * fields and the snapshot back to the existing row. invalidateCache and loadAll call
 * PendingTask.runAllPending before they drop the cache. isInCashbox memoizes in cashboxMatch
 * whether the group applies to the configured cashbox name, and setCashboxes, read and
 * BiActionConsumer variant 0 reset that memo.
 */
package app.group;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.sqlite.database.SQLException;

import app.access.AccessGuard;
import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;

public final class UserGroup extends PendingTask {
    /**
     * read reads columns by position, so this order is fixed: index 6 is ChangedDateTimeUTC, 7 is
     * IsChangedLocally and 8 is Cashboxes.
     */
    public static final String[] COLUMNS = {"UserGroupID", "UserGroupText", "SortIndex", "Status", "MemoText", "IsAdmin",
            "ChangedDateTimeUTC", "IsChangedLocally", "Cashboxes"};
    /**
     * Every access to CACHE and loaded inside this class happens while holding LOCK.
     */
    public static final Object LOCK = new Object();
    public static final HashMap<Long, UserGroup> CACHE = new HashMap<>();
    public static boolean loaded = false;
    /**
     * Id -1 marks the placeholder that getById returns for unknown ids and insert returns for id
     * -1, so callers never receive null.
     */
    public static final UserGroup EMPTY = new UserGroup(-1L);
    public boolean isAdmin;
    public final long groupId;
    public final long id; // the same as groupId, under the name many callers use
    public String text = "";
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE;
    public String memo = "";
    public String cashboxes = "";
    /**
     * null means "not computed yet"; isInCashbox fills it in and keeps the answer until it is
     * reset.
     */
    public Boolean cashboxMatch = null;

    public UserGroup(long groupId) {
        this.groupId = groupId;
        this.id = groupId;
    }

    public static void loadAll() {
        synchronized (LOCK) {
            if (!loaded) {
                // Clears any entries that insert put into the cache before the load. Java monitors
                // are reentrant, so invalidateCache can enter LOCK again from inside this block.
                invalidateCache();
                try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false)
                        .query("UserGroups", COLUMNS, "Status<>?", new String[]{ItemStatus.DELETED.toString()}, null, null, null)) {
                    while (cursor.moveToNext()) {
                        UserGroup group = read(cursor, null);
                        CACHE.put(group.groupId, group);
                    }
                }
                // This is set only after the cursor has been read completely, so if the query
                // throws, the next call tries the load again.
                loaded = true;
            }
        }
    }

    public static void deleteAll() {
        // The rows are deleted first; emptying the cache and clearing loaded then makes the next
        // lookup reload from the empty table.
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM UserGroups");
        synchronized (LOCK) {
            CACHE.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.USERGROUP);
    }

    public static void invalidateCache() {
        PendingTask.runAllPending();
        synchronized (LOCK) {
            CACHE.clear();
            loaded = false;
        }
    }

    public static UserGroup createNew() {
        AccessGuard.checkAccess();
        // Example with range 1000–1999: if the largest id present is 1004 and the largest sort
        // index is 50, the new group gets id 1005 and sort index 60. With no rows in the range,
        // MAX is NULL, so id becomes 1001 and the sort index 10. If the minimum is 0 and no rows
        // exist, the id stays 0.
        long id = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        String[] selectionArgs = {Long.toString(id), Long.toString(maxId)};
        int sortIndex = 10;
        // Next id and sort index follow the highest ones inside the configured number range
        try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false)
                .query("UserGroups", new String[]{"MAX(UserGroupID)", "MAX(SortIndex)"}, "UserGroupID>=? AND UserGroupID<=?", selectionArgs, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                long highestId = cursor.isNull(0) ? id : cursor.getLong(0);
                if (highestId != 0L) {
                    id = highestId + 1L;
                }
                sortIndex = 10 + (cursor.isNull(1) ? 0 : cursor.getInt(1));
            }
        }
        return insert(sortIndex, id, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new));
    }

    public static UserGroup insert(int sortIndex, long id, String text) {
        // Id -1 produces no row and no cache entry; the shared EMPTY placeholder comes back
        // instead.
        if (id == -1L) {
            return EMPTY;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserGroupID", Long.valueOf(id));
        contentValues.put("UserGroupText", text);
        contentValues.put("SortIndex", Integer.valueOf(sortIndex));
        CashboxDbHelper.getCheckedDatabase(false).insert("UserGroups", null, contentValues);
        UserGroup group = new UserGroup(id);
        // A null text is stored as SQL NULL but kept as "" in memory, which matches how read maps
        // NULL.
        group.text = text == null ? "" : text;
        group.sortIndex = sortIndex;
        group.toggleState();
        synchronized (LOCK) {
            CACHE.put(id, group);
        }
        ProtocolEntry.logCreated(id, group.text, EntityType.USERGROUP);
        return group;
    }

    public static UserGroup read(Cursor cursor, UserGroup group) {
        long id = cursor.isNull(0) ? -1L : cursor.getLong(0);
        // groupId is final, so the passed-in object is reused only when it has the same id;
        // otherwise a new one is created. A NULL id becomes -1.
        if (group == null || group.groupId != id) {
            group = new UserGroup(id);
        }
        group.text = cursor.isNull(1) ? "" : cursor.getString(1);
        group.sortIndex = cursor.isNull(2) ? 0 : cursor.getInt(2);
        group.status = ItemStatus.fromCode(cursor.isNull(3) ? 0 : cursor.getInt(3));
        group.memo = cursor.isNull(4) ? "" : cursor.getString(4);
        // Any non-zero value counts as admin; execute writes -1 for true.
        group.isAdmin = (cursor.isNull(5) ? 0 : cursor.getInt(5)) != 0;
        group.cashboxes = cursor.isNull(8) ? "" : cursor.getString(8);
        group.cashboxMatch = null;
        Snapshot snapshot = new Snapshot(cursor.isNull(7) ? 0 : cursor.getInt(7),
                Utility.parseDateTimeDbUtc(cursor.isNull(6) ? null : cursor.getString(6), false));
        group.state.set(snapshot);
        return group;
    }

    public static UserGroup getById(long id) {
        loadAll();
        synchronized (LOCK) {
            return CACHE.getOrDefault(id, EMPTY);
        }
    }

    public static List<UserGroup> getList() {
        loadAll();
        synchronized (LOCK) {
            // Collectors.toList builds a new list, so callers cannot change CACHE through it. Its
            // order follows the HashMap's iteration, not sortIndex.
            return (List<UserGroup>) CACHE.values().stream().filter(new FilterPredicate(0)).collect(Collectors.toList());
        }
    }

    @Override // app.settings3.PendingTask
    public final void execute() {
        // Only updates an existing row, which insert created. A missing row matches nothing, and
        // an SQLException is logged rather than rethrown.
        try {
            Snapshot snapshot = (Snapshot) this.state.get();
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserGroupText", this.text);
            contentValues.put("SortIndex", Integer.valueOf(this.sortIndex));
            contentValues.put("Status", Integer.valueOf(this.status.code));
            contentValues.put("MemoText", this.memo);
            contentValues.put("IsAdmin", Integer.valueOf(this.isAdmin ? -1 : 0));
            contentValues.put("Cashboxes", this.cashboxes);
            contentValues.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snapshot.stamp));
            contentValues.put("IsChangedLocally", Integer.valueOf(snapshot.revision));
            CashboxDbHelper.getCheckedDatabase(false).update("UserGroups", contentValues, "UserGroupID=?", new String[]{Long.toString(this.groupId)});
        } catch (SQLException e) {
            AppLogger.wtfException("UserGroup.saveToDB: failed.", e);
        }
    }

    @Override // app.settings3.PendingTask
    public final EntityType getKind() {
        return EntityType.USERGROUP;
    }

    @Override // app.settings3.PendingTask
    public final long getId() {
        return this.groupId;
    }

    @Override // app.settings3.PendingTask
    public final String getLabel() {
        return this.text;
    }

    // A blank cashbox list means the group applies to every cashbox
    public final boolean isInCashbox() {
        int codePointAt;
        // Scans code points until it finds one that is not whitespace; if there is none, the
        // answer is TRUE. Otherwise each newline-separated entry is trimmed and compared with the
        // trimmed CASHBOX_NAME. For example, "Bar\n Kitchen " with name "Kitchen" gives TRUE. The
        // cached answer is kept until something resets cashboxMatch.
        if (this.cashboxMatch == null) {
            String str = this.cashboxes;
            int length = str.length();
            int i = 0;
            while (true) {
                if (i >= length) {
                    this.cashboxMatch = Boolean.TRUE;
                    break;
                }
                codePointAt = str.codePointAt(i);
                if (!Character.isWhitespace(codePointAt)) {
                    String[] split = this.cashboxes.split("\n");
                    String trim = SettingKey.CASHBOX_NAME.getString().trim();
                    this.cashboxMatch = Boolean.FALSE;
                    int length2 = split.length;
                    int i2 = 0;
                    while (i2 < length2) {
                        if (split[i2].trim().equals(trim)) {
                            this.cashboxMatch = Boolean.TRUE;
                        }
                        i2++;
                    }
                    break;
                }
                i += Character.charCount(codePointAt);
            }
        }
        return this.cashboxMatch.booleanValue();
    }

    public final void setCashboxes(String cashboxes) {
        // null is treated as "". The protocol shows the newline-separated lists joined by ", ",
        // and clearing cashboxMatch makes isInCashbox compare against the new list.
        if (cashboxes == null) {
            cashboxes = "";
        }
        if (this.cashboxes.equals(cashboxes)) {
            return;
        }
        String str = this.text;
        String oldValue = this.cashboxes.replace("\n", ", ");
        String newValue = cashboxes.replace("\n", ", ");
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, this.groupId, str, oldValue, newValue, EntityType.USERGROUP);
        this.cashboxes = cashboxes;
        this.cashboxMatch = null;
        toggleState();
    }

    public final void setAdmin(boolean z) {
        if (this.isAdmin == z) {
            return;
        }
        String str = this.text;
        long j = this.groupId;
        // The old value's yes/no label is read before isAdmin changes, so the log records both the
        // old and the new state.
        String yesNoLabel = Utility.yesNoLabel(this.isAdmin);
        ProtocolEntry.logWithResource(R.string.lbl_userGroupAdmin, j, str, yesNoLabel, Utility.yesNoLabel(z), EntityType.USERGROUP);
        this.isAdmin = z;
        toggleState();
    }

    /**
     * Unlike the other logged setters, a sort-order change writes no protocol entry.
     */
    public final void setSortIndex(int sortIndex) {
        if (this.sortIndex == sortIndex) {
            return;
        }
        this.sortIndex = sortIndex;
        toggleState();
    }

    public final void setStatus(ItemStatus status) {
        ItemStatus oldStatus = this.status;
        if (oldStatus == status) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_status, this.groupId, this.text, oldStatus.getLabel(), status.getLabel(), EntityType.USERGROUP);
        this.status = status;
        toggleState();
    }

    public final void setText(String text) {
        String newText = text == null ? "" : text;
        if (this.text.equals(newText)) {
            return;
        }
        String oldText = this.text;
        // The new text is passed as the entry label as well as the new value.
        ProtocolEntry.logWithResource(R.string.lbl_userGroup, this.groupId, newText, oldText, newText, EntityType.USERGROUP);
        this.text = newText;
        toggleState();
    }

    // under the names the callers use

    public static final HashMap<Long, UserGroup> cache = CACHE;
    public static final String[] columnNames = COLUMNS;

    public static List<UserGroup> getAll() {
        return getList();
    }

    public static void clearCache() {
        invalidateCache();
    }

    public static UserGroup create(int sortIndex, long id, String text) {
        return insert(sortIndex, id, text);
    }

    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    /**
     * Only calls toggleState; the fields were already changed by the setters.
     */
    public final void save() {
        toggleState();
    }

    /**
     * null is stored as "", and unlike most setters a memo change writes no protocol entry.
     */
    public final void setMemo(String memo) {
        if (memo == null) memo = "";
        if (memo.equals(this.memo)) return;
        this.memo = memo;
        toggleState();
    }
}
