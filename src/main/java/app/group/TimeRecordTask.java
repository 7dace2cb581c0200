package app.group;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;
import app.files2.Utility;
import app.model.tse.UIUtility;
import app.log.AppLogger;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.async.ItemStatus;
import app.settings3.ConstantsHolder;
import app.settings3.SettingKey;
import app.settings3.PendingTask;
import app.settings3.EntityType;
import app.settings3.Snapshot;

import java.util.ArrayList;
import java.util.Iterator;

import org.sqlite.database.DatabaseUtils;

/**
 * A time-recording task.
 * <p>
 * Represents one row in the {@code TimeRecordTasks} table of the local SQLite
 * database.
 * <p>
 * An in-memory cache ({@link #CACHE}) avoids repeated DB reads. The cache is
 * lazily populated on first access ({@link #getAllTasks()}) and cleared by
 * {@link #resetCache()}.
 * <p>
 * The fields {@link #numberLines}, {@link #inCashbox}, and cached color are
 * lazily computed and reset on the matching state change.
 */
public final class TimeRecordTask extends PendingTask {

    /** Column projection for all database queries against {@code TimeRecordTasks}. */
    public static final String[] COLUMNS = {
            "TaskID",                                       // 0 – Primary key
            "IFNULL(TaskText,'')",                          // 1 – Task name
            "IFNULL(IsVisible,0)",                          // 2 – Visibility flag
            "IFNULL(isWorktime,0)",                         // 3 – Counts as working time
            "IFNULL(Tasknumber,'')",                        // 4 – Task number(s), newline-separated
            "IFNULL(ImagePath,'')",                         // 5 – Image/symbol path
            "IFNULL(BgColor,'')",                           // 6 – Background color
            "IFNULL(Cashboxes,'')",                         // 7 – Assigned cashbox names (newline-separated)
            "IFNULL(Status,0)",                             // 8 – Lifecycle status
            "IFNULL(SortIndex,0)",                          // 9 – Sort order
            // Snapshot fields
            "ChangedDateTimeUTC",                           // 10 – Last change timestamp (UTC)
            "IsChangedLocally",                             // 11 – Changed-locally flag
    };

    // ---- Cache ----

    /** In-memory cache of all time recording tasks, in database read order. */
    public static final ArrayList CACHE = new ArrayList<>();

    /** {@code true} once {@link #CACHE} has been populated from the database. */
    public static boolean loaded = false;

    /** Lock object for all cache mutations. */
    public static final Object LOCK = new Object();

    /**
     * Sentinel instance returned when no valid task is found or creation fails.
     * Compare with {@code ==} to check for invalid.
     */
    public static final TimeRecordTask INVALID = new TimeRecordTask(-1L, "invalid", false, false);

    // ---- Instance state ----

    /** Unique identifier matching the {@code TaskID} column in the database. Immutable after construction. */
    public final long id;

    /** Display name of the task. */
    public String name = "";

    /**
     * Task number string, possibly spanning multiple lines (newline-separated).
     * Each line is matched separately as a prefix by {@link #matchesPrefix(String)}.
     */
    public String taskNumber = "";

    /**
     * Lazily split view of {@link #taskNumber} into lines.
     * Reset to null whenever {@link #taskNumber} changes.
     */
    public String[] numberLines;

    /** Path to an associated image or symbol. Empty string when no image is set. */
    public String imagePath = "";

    /** Background color string. Empty when no custom color is set. */
    public String bgColor = "";

    /** Newline-separated list of cashbox names this task applies to. */
    public String cashboxes = "";

    /** Sort order value. */
    public int sortIndex = 0;

    /** Visibility flag. */
    public boolean visible;

    /** Whether this task counts as working time. */
    public boolean worktime;

    /**
     * Lazily computed flag indicating whether this task applies to the current cashbox.
     * Reset to null on cashbox list change.
     * A task with an empty/null/whitespace {@link #cashboxes} field is always in-cashbox (unrestricted).
     */
    public Boolean inCashbox = null;

    /** Lazily computed raw color value parsed from {@link #bgColor}. Reset to null on color change. */
    public Integer colorValue = null;

    /**
     * Lazily computed display color derived from {@link #colorValue}.
     * Reset to null on color change.
     */
    public Integer colorResolved = null;

    /** Lifecycle status of this task (active/deleted). Defaults to {@link ItemStatus#ACTIVE}. */
    public ItemStatus status = ItemStatus.ACTIVE;

    // ---- Construction ----

    /**
     * Constructs a new task instance with identity and visibility/working-time flags.
     *
     * @param id       unique identifier (primary key)
     * @param name     display name (may be {@code null}, treated as empty)
     * @param visible  visibility flag
     * @param worktime whether the task counts as working time
     */
    public TimeRecordTask(final long id, final String name, final boolean visible,
                          final boolean worktime) {
        // A null name keeps the empty-string default, so name is never null after construction.
        if (name != null) {
            this.name = name;
        }
        this.visible = visible;
        this.worktime = worktime;
        this.id = id;
    }

    // ---- Cache operations ----

    /**
     * Loads all time recording tasks from the database into the cache on first call.
     * Subsequent calls return the cached list without DB access.
     *
     * @return the cache list of all tasks
     */
    public static ArrayList getAllTasks() {
        synchronized (LOCK) {
            if (!loaded) {
                // Pending task changes are written before the table is read, so the reload
                // includes in-memory edits. LOCK is already held here, and Java locks are
                // reentrant, so the nested synchronized block in resetCache does not block.
                resetCache();

                // No ORDER BY is given, so CACHE keeps the database's row order and is not sorted
                // by SortIndex.
                Cursor c = CashboxDbHelper.getCheckedDatabase(false).query("TimeRecordTasks", COLUMNS,
                        null, null, null, null, null);

                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        CACHE.add(fromCursor(c));
                        c.moveToNext();
                    }
                }
                c.close();
                loaded = true;
            }
        }

        // This is the shared CACHE list itself, not a copy.
        return CACHE;
    }

    /**
     * Returns only active (non-deleted) tasks from the cache.
     *
     * @return list of tasks with {@link #status} != {@link ItemStatus#DELETED}
     */
    public static ArrayList getActiveTasks() {
        getAllTasks();

        // A new list is returned, so callers may change it without touching CACHE. Every status
        // except DELETED is included.
        ArrayList list = new ArrayList<>();
        Iterator iter;

        for (iter = CACHE.iterator(); iter.hasNext(); ) {
            TimeRecordTask task = (TimeRecordTask) iter.next();

            if (task.status != ItemStatus.DELETED) {
                list.add(task);
            }
        }

        return list;
    }

    /**
     * Resets per-task cashbox-membership flags so they are recomputed on next query.
     */
    public static void resetCashboxCache() {
        synchronized (LOCK) {
            for (Iterator iter = CACHE.iterator(); iter.hasNext(); ) {
                ((TimeRecordTask) iter.next()).inCashbox = null;
            }
        }
    }

    /**
     * Deletes all time recording tasks from the database, clears the cache
     * and logs a data-deleted entry.
     */
    public static void deleteAll() {
        synchronized (LOCK) {
            // Pending changes are not written first. Clearing loaded makes the next getAllTasks
            // re-read the now empty table.
            CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM TimeRecordTasks");
            CACHE.clear();
            loaded = false;
        }

        // The protocol entry is written outside LOCK, after the rows are gone.
        ProtocolEntry.log(-1L, "",
                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted),
                EntityType.L);
    }

    /**
     * Runs all pending task modifications and clears the in-memory cache.
     * The next call to {@link #getAllTasks()} will reload from the database.
     */
    public static void resetCache() {
        // This runs outside LOCK, before the cache is cleared, so pending edits reach the database
        // before the next reload.
        PendingTask.runAllPending();

        synchronized (LOCK) {
            CACHE.clear();
            loaded = false;
        }
    }

    /**
     * Creates a new task with a specific sort index and inserts it into the database.
     * <p>
     * Unlike {@link #create}, this method takes an explicit {@code sortIndex} instead of
     * looking up the maximum.
     *
     * @param id       unique identifier for the new task
     * @param name     display name
     * @param visible  visibility flag
     * @param worktime working-time flag
     * @param sortIndex explicit sort order value
     * @return the newly created task, or {@link #INVALID} if the DB insert fails
     */
    public static TimeRecordTask createWithIndex(final long id, final String name,
                                                 final boolean visible, final boolean worktime,
                                                 final int sortIndex) {
        TimeRecordTask task = new TimeRecordTask(id, name, visible, worktime);
        task.sortIndex = sortIndex;
        // The task is added to CACHE before the row is inserted.
        task.toggleState();
        CACHE.add(task);

        ContentValues values = new ContentValues();
        values.put("TaskID", id);
        values.put("SortIndex", sortIndex);
        values.put("TaskText", name);
        // Booleans are stored as -1 for true and 0 for false; reads accept any non-zero value as
        // true.
        values.put("IsVisible", visible ? -1 : 0);
        values.put("isWorktime", worktime ? -1 : 0);

        long rowId = CashboxDbHelper.getCheckedDatabase(false).insert(
                "TimeRecordTasks", null, values);

        // SQLiteDatabase.insert returns -1 when the row could not be written.
        if (rowId == -1L) {
            AppLogger.wtf("TimeRecordTask.create: DB insert failed.");
            return INVALID;
        }

        ProtocolEntry.logCreated(task.id, task.name, EntityType.L);

        return task;
    }

    /**
     * Creates a new task, appends it to the cache, and inserts a row into the database.
     * Assigns a sort index that places it after all existing tasks (max + 10).
     *
     * @param name     display name
     * @param visible  visibility flag
     * @param worktime working-time flag
     * @return the newly created task with its assigned ID
     */
    public static TimeRecordTask create(final String name, final boolean visible, final boolean worktime) {
        // The ID is allocated before any database access, so it is taken even if the insert below
        // does not happen.
        long id = ConstantsHolder.SHARED.nextEntityId(EntityType.L);

        /** Commit any pending task modifications before reading the max sort index. */
        PendingTask.runAllPending();

        /** Range filter - limits the sort-index scan to the locally-allocated ID range. */
        long minId = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();

        String[] fields = {"MAX(SortIndex)"};
        // Both bounds are longs and are appended as plain digits. The range is inclusive at both
        // ends, so tasks with IDs outside it do not affect the new index.
        String filter = new StringBuilder("TaskID>=")
                .append(minId)
                .append(" AND TaskID <= ")
                .append(maxId)
                .toString();

        /** Query the maximum existing sort index within the local ID range. */
        Cursor c = CashboxDbHelper.getCheckedDatabase(false).query("TimeRecordTasks", fields, filter,
                null, null, null, null, "1");

        /** Place the new task after all existing tasks (max + 10). */
        int sortIndex = 10;

        try {
            if (c.moveToFirst()) {
                // MAX always yields one row and gives NULL when no row lies in the ID range, so
                // the first local task gets 10. If the largest local SortIndex is 40, the new task
                // gets 50.
                sortIndex += c.isNull(0) ? 0 : c.getInt(0);
            }
        } finally {
            if (c != null) c.close();
        }

        TimeRecordTask task = new TimeRecordTask(id, name, visible, worktime);
        task.sortIndex = sortIndex;
        task.toggleState();
        CACHE.add(task);

        ContentValues values = new ContentValues();
        values.put("TaskID", task.id);
        values.put("SortIndex", task.sortIndex);
        values.put("TaskText", name);
        values.put("IsVisible", visible ? -1 : 0);
        values.put("isWorktime", worktime ? -1 : 0);

        CashboxDbHelper.getCheckedDatabase(false).insert("TimeRecordTasks", null, values);

        ProtocolEntry.logCreated(task.id, task.name, EntityType.L);

        return task;
    }

    /**
     * Reconstructs a {@code TimeRecordTask} from the current row of a database cursor.
     *
     * @param c cursor positioned on a row containing the columns defined in {@link #COLUMNS}
     * @return a new task instance
     */
    public static TimeRecordTask fromCursor(final Cursor c) {
        // A NULL TaskID gives -1, the same id that INVALID carries.
        long id = c.isNull(0) ? -1 : c.getLong(0);
        String name = c.isNull(1) ? "" : c.getString(1);
        // Any non-zero value reads as true, which matches the -1/0 encoding used on write. COLUMNS
        // already wraps columns 1 to 9 in IFNULL, so these isNull fallbacks only take effect for a
        // projection without that wrapping.
        boolean visible = (c.isNull(2) ? -1 : c.getInt(2)) != 0;
        boolean worktime = (c.isNull(3) ? 0 : c.getInt(3)) != 0;

        TimeRecordTask task = new TimeRecordTask(id, name, visible, worktime);

        task.taskNumber = c.isNull(4) ? "" : c.getString(4);
        task.imagePath = c.isNull(5) ? "" : c.getString(5);
        task.bgColor = c.isNull(6) ? "" : c.getString(6);
        task.cashboxes = c.isNull(7) ? "" : c.getString(7);
        task.status = ItemStatus.fromCode(c.isNull(8) ? 0 : c.getInt(8));
        task.sortIndex = c.isNull(9) ? 0 : c.getInt(9);

        /** Snapshot extension: read IsChangedLocally + ChangedDateTimeUTC */
        int changed = c.isNull(11) ? 0 : c.getInt(11);
        // Columns 10 and 11 are read without IFNULL and can be NULL. A missing change flag counts
        // as 0, and a missing timestamp is passed to the parser as null.
        time.DateTime dt = Utility.parseDateTimeDbUtc(c.isNull(10) ? null : c.getString(10), false);
        task.state.set(new Snapshot(changed, dt));

        return task;
    }

    /**
     * Finds a cached task by its database identifier.
     *
     * @param id task identifier to look up
     * @return the matching task, or {@link #INVALID} if not found
     */
    public static TimeRecordTask findById(final long id) {
        getAllTasks();

        Iterator iter = CACHE.iterator();
        TimeRecordTask task;

        // This is a linear scan in cache order, and the first task with a matching id wins.
        // INVALID is never added to CACHE by this class, so it is only returned as the not-found
        // result.
        do {
            if (!iter.hasNext()) {
                return INVALID;
            }

            task = (TimeRecordTask) iter.next();
        } while (task.id != id);

        return task;
    }

    // ---- Color resolution ----

    /**
     * Resolves the task's display color.
     * <p>
     * Parses {@link #bgColor}; if it yields zero (not set), {@code defaultColor} is returned.
     * Otherwise the color derived from it is returned (cached).
     *
     * @param defaultColor fallback when no color is set
     * @return the resolved color {@code int}
     */
    public final int resolveColor(final int defaultColor) {
        if (colorValue == null) {
            // 0 is both the parse fallback and the "no color" marker, so a color that parses to 0
            // is treated as unset.
            colorValue = Utility.parseColorOrDefault(0, bgColor);
        }

        int taskBgColor = colorValue;
        if (taskBgColor == 0) {
            return defaultColor;
        }

        if (colorResolved == null) {
            // The cached value is what getTextColorForBackground returns for the parsed color, not
            // the parsed color itself.
            colorResolved = UIUtility.getTextColorForBackground(taskBgColor);
        }

        return colorResolved;
    }

    // ---- Computed properties ----

    /**
     * Checks whether this task's set of number prefixes matches the given text.
     * <p>
     * Each newline-separated line in {@link #taskNumber} is treated as a separate prefix;
     * matching is case-insensitive.
     *
     * @param number text to match against task number prefixes
     * @return {@code true} if any number starts with {@code number} (case-insensitive);
     *         {@code false} otherwise or when {@code number} is null or empty
     */
    public final Boolean matchesPrefix(final String number) {
        if (number == null || number.isEmpty()) return false;

        /** Lazily split taskNumber into per-line array. */
        if (numberLines == null) {
            if (taskNumber != null && taskNumber.length() > 0) {
                /** Trim the whole string, then split by newline. */
                numberLines = taskNumber.trim().split("\n");
            }
        }

        /** Normalize null split result to empty array. */
        if (numberLines == null) {
            numberLines = new String[0];
        }

        /** Check each line as case-insensitive prefix; return true on first match. */
        if (numberLines != null) {
            for (String line : numberLines) {
                // Each line must start with number, ignoring case. For example, line "A12" matches
                // "a1" but not "a123", because a line shorter than number never matches.
                if (line.regionMatches(true, 0, number, 0, number.length())) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Checks whether this task is applicable to the current cashbox.
     * <p>
     * A task with no {@link #cashboxes} restriction is always in-cashbox (unrestricted).
     * Otherwise, the current cashbox name must appear in the newline-separated list.
     *
     * @return {@code true} if unrestricted, or the current cashbox is in the assignment list
     */
    public final boolean isInCashbox() {
        /** Compute only when not cached and a cashbox list exists. */
        if (inCashbox == null && cashboxes != null) {
            /** Scan for any non-whitespace content; pure-whitespace is treated as unrestricted. */
            int iPos = 0;
            int iLen = cashboxes.length();

            // Iteration is by code point so surrogate pairs are stepped over whole. The loop stops
            // at the first non-whitespace character, and an empty or all-whitespace list leaves
            // inCashbox null.
            while (iPos < iLen) {
                int cp = cashboxes.codePointAt(iPos);
                iPos += Character.charCount(cp);

                if (Character.isWhitespace(cp) == false) {
                    /** Restriction list has content - check if current cashbox is included. */
                    String[] cbs = cashboxes.split("\n");
                    // The setting is read only when the flag is recomputed. After the cashbox name
                    // changes, resetCashboxCache must run or old results stay cached.
                    String activeCashboxName = SettingKey.CASHBOX_NAME.getString().trim();

                    inCashbox = false;
                    // There is no early exit; the result is true if any entry equals the name.
                    for (String s : cbs) {
                        // trim also drops a trailing carriage return, so lines separated by CRLF
                        // compare correctly. The comparison itself is exact and case-sensitive.
                        s = s.trim();
                        if (s.equals(activeCashboxName)) {
                            inCashbox = true;
                        }
                    }

                    break;
                }
            }
        }

        /** {@code true} means task is unrestricted or current cashbox is in the list. */
        if (inCashbox == null) {
            // This is reached when the list is null, empty or whitespace only, all of which mean
            // unrestricted.
            inCashbox = true;
        }

        return inCashbox;
    }

    /**
     * Returns the image path; never {@code null} but may be empty.
     *
     * @return non-null image path string, or empty if no image is set
     */
    public final String getImagePath() {
        return imagePath == null ? "" : imagePath;
    }

    // ---- Setters with pending state + protocol logging ----

    public final void setColor(final String newColor) {
        String value = newColor == null ? "" : newColor;

        if (bgColor.equals(value)) {
            return;
        }

        // The old bgColor is still in place here, so the entry records old and new values; this
        // call must stay before the assignment.
        ProtocolEntry.logWithResource(R.string.lbl_color, id, name, bgColor, value, EntityType.L);

        bgColor = value;
        // Both derived colors are cleared so resolveColor parses the new string on its next call.
        colorValue = null;
        colorResolved = null;

        toggleState();
    }

    public final void setCashboxes(final String newCashboxes) {
        /** Guard: initialize to empty string if somehow {@code null}. */
        if (cashboxes == null) {
            cashboxes = "";
        }

        /** Guard: no-op if the new cashboxes value is identical to the current value. */
        String value = newCashboxes == null ? "" : newCashboxes;

        if (value.equals(cashboxes)) {
            return;
        }

        /** Log the cashboxes change to the protocol before applying the new value. */
        ProtocolEntry.logWithResource(R.string.lbl_timeRecordNumber, id, name, cashboxes, value,
                EntityType.L);

        cashboxes = value;
        // This clears only this task's membership flag; other tasks keep theirs.
        inCashbox = null;

        toggleState();
    }

    public final void setImagePath(final String newImagePath) {
        String value = newImagePath == null ? "" : newImagePath;

        if (imagePath.equals(value)) {
            return;
        }

        ProtocolEntry.logWithResource(R.string.lbl_image, id, name, imagePath, value, EntityType.L);

        imagePath = value;

        toggleState();
    }

    public final void setSortIndex(final int newIndex) {
        if (newIndex == sortIndex) {
            return;
        }

        // Unlike the other setters, this one writes no protocol entry.
        sortIndex = newIndex;
        toggleState();
    }

    public final void setStatus(final ItemStatus newStatus) {
        /** Guard: no-op if the new status is identical to the current status. */
        if (status == newStatus) {
            return;
        }

        /** Resolve old and new status labels for the protocol entry. */
        ProtocolEntry.logWithResource(R.string.lbl_status, id, name, status.getLabel(),
                newStatus.getLabel(), EntityType.L);

        status = newStatus;

        toggleState();
    }

    public final void setTaskNumber(final String newNumber) {
        String value = newNumber == null ? "" : newNumber;

        if (taskNumber.equals(value)) {
            return;
        }

        ProtocolEntry.logWithResource(R.string.lbl_timeRecordNumber, id, name, taskNumber, value,
                EntityType.L);

        taskNumber = value;
        // Dropping the split lines makes matchesPrefix split the new value on its next call.
        numberLines = null;

        toggleState();
    }

    public final void setName(final String newName) {
        String value = newName == null ? "" : newName;

        if (name.equals(value)) {
            return;
        }

        // name appears twice: once as the entry's name and once as the old value.
        ProtocolEntry.logWithResource(R.string.lbl_name, id, name, name, value, EntityType.L);

        name = value;

        toggleState();
    }

    public final void setVisible(final boolean newVisible) {
        /** Guard: no-op if the new value is identical to the current value. */
        if (visible == newVisible) {
            return;
        }

        /** Log the boolean change to the protocol before applying. */
        ProtocolEntry.logWithResource(R.string.lbl_timeRecord_visible, id, name,
                Boolean.toString(visible), Boolean.toString(newVisible), EntityType.L);

        visible = newVisible;

        toggleState();
    }

    public final void setWorktime(final boolean newWorktime) {
        /** Guard: no-op if the new value is identical to the current value. */
        if (worktime == newWorktime) {
            return;
        }

        /** Log the boolean change to the protocol before applying. */
        ProtocolEntry.logWithResource(R.string.lbl_timeRecord_worktime, id, name,
                Boolean.toString(worktime), Boolean.toString(newWorktime), EntityType.L);

        worktime = newWorktime;

        toggleState();
    }

    // ---- PendingTask contract ----

    /** Marks the task as deleted and logs the deletion to the protocol. */
    @Override
    public final void cancel() {
        // The status is set directly rather than through setStatus, so a deletion entry is logged
        // instead of a status change. The row stays in the table marked DELETED, and
        // getActiveTasks skips it.
        status = ItemStatus.DELETED;
        ProtocolEntry.logDeleted(id, name, EntityType.L);
        toggleState();
    }

    /**
     * Writes the current field values to the database.
     */
    @Override
    public final void execute() {
        try {
            Snapshot snapshot = state.get();

            /** Build the full UPDATE statement with all fields. */
            StringBuilder sql = new StringBuilder("UPDATE TimeRecordTasks SET TaskText=")
                    .append(Utility.sqlEscape(name))
                    .append(", IsVisible=").append(DatabaseUtils.sqlEscapeString(visible ? "-1" : "0"))
                    .append(", isWorktime=").append(DatabaseUtils.sqlEscapeString(worktime ? "-1" : "0"))
                    .append(", Tasknumber=").append(Utility.sqlEscape(taskNumber))
                    .append(", ImagePath=").append(Utility.sqlEscape(imagePath))
                    .append(", BgColor=").append(Utility.sqlEscape(bgColor))
                    .append(", Cashboxes=").append(Utility.sqlEscape(cashboxes))
                    .append(", Status=").append(status.code)
                    .append(", ChangedDateTimeUTC='").append(Utility.formatDateTimeMillisUtc(snapshot.stamp))
                    .append("', IsChangedLocally=").append(snapshot.revision)
                    .append(", SortIndex=").append(sortIndex)
                    .append("  WHERE TaskID=").append(id);

            /** Execute the UPDATE. */
            CashboxDbHelper.getCheckedDatabase(false).execSQL(sql.toString());

        } catch (Exception e) {
            // The exception is logged and not rethrown. If the write fails, the object keeps its
            // new values while the row keeps its old ones.
            AppLogger.wtfException("TimeRecordTask.saveToDB: failed.", e);
        }
    }

    @Override
    public final String getLabel() {
        return name;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.L;
    }

    @Override
    public final long getId() {
        return id;
    }

    // under the names the callers use

    public static final ArrayList cache = CACHE;

    public static ArrayList<TimeRecordTask> getAll() {
        return (ArrayList<TimeRecordTask>) getAllTasks();
    }

    public static ArrayList<TimeRecordTask> getActive() {
        return (ArrayList<TimeRecordTask>) getActiveTasks();
    }

    public static TimeRecordTask getById(final long id) {
        return findById(id);
    }

    public static void reset() {
        resetCache();
    }

    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    public final void save() {
        toggleState();
    }
}
