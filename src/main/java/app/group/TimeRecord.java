/*
 * Holds one time entry for a user and task and keeps it in the TimeRecords table. create assigns a
 * new id, inserts the row at once and logs the creation. Later edits change fields in memory and
 * call toggleState, and execute writes the whole row back, including the stamp and revision held
 * in state. The finders first call PendingTask.runAllPending so that queued writes reach the
 * database before the query, skip rows whose Status is 3, and rebuild instances through
 * fromCursor, which reads columns in COLUMNS order.
 */
package app.group;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.async.SystemClock2;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.log.AppLogger;
import app.settings3.ConstantsHolder;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.files2.Utility;

public final class TimeRecord extends PendingTask {
    public final long recordId;
    public final long userId;
    public final TimeRecordTask task;
    public final String cashboxName;
    /**
     * This is mutable only through setTimeZoneTime, which also logs the change.
     */
    public time.DateTime timeZoneTime;
    /**
     * It starts as ACTIVE; cancel and fromCursor change it, and execute persists its code.
     */
    public ItemStatus status2 = ItemStatus.ACTIVE;

    public TimeRecord(long recordId, long userId, TimeRecordTask task, String cashboxName, time.DateTime timeZoneTime) {
        this.recordId = recordId;
        this.userId = userId;
        this.task = task;
        this.cashboxName = cashboxName;
        this.timeZoneTime = timeZoneTime;
    }

    public static TimeRecord create(long userId, TimeRecordTask task, time.DateTime dateTime) {
        // Ids come from a shared counter kept per entity type, so each create uses up one id.
        final long recordId = ConstantsHolder.SHARED.nextEntityId(EntityType.TIMERECORD);
        final String cashboxName = SettingKey.CASHBOX_NAME.getStringValue();
        TimeRecord timeRecord = new TimeRecord(recordId, userId, task, cashboxName, dateTime);

        ContentValues cv = new ContentValues();
        cv.put("RecordID", recordId);
        cv.put("RecordTimeStampUTC", Utility.formatDateTimeMillisUtc(dateTime));
        cv.put("RecordTimeZone", dateTime.d().e);
        cv.put("UserID", userId);
        cv.put("TaskID", task.id);
        cv.put("Status", 0);

        cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentTime()));
        // new records start out as changed locally
        cv.put("IsChangedLocally", -1);
        cv.put("CashboxName", cashboxName);
        // The row is inserted directly rather than queued, so it already exists when a later
        // execute runs its UPDATE by RecordID.
        CashboxDbHelper.getCheckedDatabase(false).insert("TimeRecords", null, cv);

        // The creation is logged only after the insert call, using the same label that getLabel
        // builds.
        ProtocolEntry.logCreated(recordId, timeRecord.getLabel(), EntityType.TIMERECORD);

        return timeRecord;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.TIMERECORD;
    }

    @Override
    public final long getId() {
        return recordId;
    }

    @Override
    public final void execute() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UserID", userId);
            cv.put("TaskID", task.id);
            cv.put("RecordTimeStampUTC", Utility.formatDateTimeMillisUtc(timeZoneTime));
            cv.put("RecordTimeZone", timeZoneTime.d().e);
            cv.put("Status", status2.code);
            cv.put("CashboxName", cashboxName);

            // The change stamp and revision are read from the snapshot in state at the moment
            // execute runs.
            final Snapshot snap = state.get();
            cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snap.stamp));
            cv.put("IsChangedLocally", snap.revision);

            // This only updates a row that already exists; if no row has this RecordID, nothing
            // changes.
            CashboxDbHelper.getCheckedDatabase(false).update("TimeRecords", cv, "RecordID=?", new String[] { Long.toString(recordId) });
        }
        catch (Exception ex) {
            // Exceptions are logged and swallowed, so a caller gets no signal that the row was not
            // written.
            AppLogger.wtfException("TimeRecord.saveToDB: failed.", ex);
        }
    }

    @Override
    public final void cancel() {
        // This is a soft delete: the row stays, and only the status changes, and that change is
        // persisted when execute runs.
        status2 = ItemStatus.DELETED;
        toggleState();

        ProtocolEntry.logDeleted(recordId, getLabel(), EntityType.TIMERECORD);
    }

    public void setTimeZoneTime(time.DateTime newTZTime) {
        // The previous value is kept so the protocol entry can show both the old and the new
        // timestamp.
        final time.DateTime old = timeZoneTime;
        timeZoneTime = newTZTime;
        toggleState();
        final String label = userId + ", " + task.name;
        final ac.DateTimeFormatter format = Utility.dotDateTimeSeconds;
        // The old time may be null, so it goes through formatDateTimeOrNull, while newTZTime is
        // formatted directly and so must not be null.
        final String oldText = Utility.formatDateTimeOrNull(old, format, false);
        final String newText = newTZTime.j(format);
        ProtocolEntry.logWithResource(R.string.lbl_fieldNameTimestamp, recordId, label, oldText, newText, EntityType.TIMERECORD);
    }

    @Override
    public final String getLabel() {
        return userId + ", " + task.name + ": " + Utility.formatDateTimeOrNull(timeZoneTime, Utility.dotDateTimeSeconds, false);
    }

    public static TimeRecord findById(long recordId) {
        PendingTask.runAllPending();
        String[] selection = {
                Long.toString(recordId),
                Integer.toString(3),
        };
        // This excludes rows with Status 3 and caps the result at one row through the limit "1".
        String selStr = "RecordID=? AND Status!=?";
        Cursor c = CashboxDbHelper.getCheckedDatabase(false).query("TimeRecords", COLUMNS, selStr, selection, null, null, null, "1");
        TimeRecord result = null;
        if (c.moveToNext()) {
            result = fromCursor(c);
        }
        c.close();
        return result;
    }

    public static TimeRecord findLatestForUser(User user) {
        PendingTask.runAllPending();
        String[] selection = {
                Long.toString(user.userId),
                Integer.toString(3),
        };
        String selStr = "UserID=? AND Status!=?";
        Cursor c = CashboxDbHelper.getCheckedDatabase(false).query("TimeRecords", COLUMNS, selStr, selection,
                null, null, "RecordTimeStampUTC DESC", "1");
        TimeRecord result = null;
        if (c.moveToNext()) {
            result = fromCursor(c);
        }
        c.close();
        return result;
    }

    public static TimeRecord fromCursor(Cursor cursor) {
        // The index positions follow the COLUMNS order; a null RecordID becomes -1.
        final long id = cursor.isNull(0) ? -1L : cursor.getLong(0);
        final String recordTimeStamp = cursor.isNull(1) ? null : cursor.getString(1);
        time.DateTime recordDate = Utility.parseDateTimeDbUtc(recordTimeStamp, false);
        final String utcOffset = cursor.isNull(2) ? null : cursor.getString(2);
        try {
            // If rebuilding the zone throws, the error is logged and recordDate keeps the value
            // parsed from the UTC text.
            recordDate = recordDate.withZone(time.Clock.d(utcOffset));
        }
        catch (Exception ex) {
            AppLogger.wtfException("TimeRecord.cursorToInstance: Error while reconstructing time zone '" + utcOffset + "'.", ex);
        }
        final long userId = cursor.isNull(3) ? -1L : cursor.getLong(3);
        final long taskId = cursor.isNull(4) ? -1L : cursor.getLong(4);
        // A null CashboxName becomes an empty string.
        final String cashboxName = cursor.isNull(8) ? "" : cursor.getString(8);
        // A null TaskID becomes -1 before the task lookup.
        TimeRecord result = new TimeRecord(id, userId, TimeRecordTask.findById(taskId), cashboxName, recordDate);
        // A null Status is read as code 0.
        result.status2 = ItemStatus.fromCode(cursor.isNull(5) ? 0 : cursor.getInt(5));

        final int isLocalChange = cursor.isNull(7) ? 0 : cursor.getInt(7);
        final String stampStr = cursor.isNull(6) ? "" : cursor.getString(6);
        time.DateTime stamp = Utility.parseDateTimeDbUtc(stampStr, false);
        // state is set from IsChangedLocally and ChangedDateTimeUTC, the same pair that execute
        // writes back.
        result.state.set(new Snapshot(isLocalChange, stamp));

        return result;
    }

    /**
     * The order matters because fromCursor reads by index; for example, index 5 is Status and
     * index 8 is CashboxName.
     */
    public static final String[] COLUMNS = {
            "RecordID",
            "RecordTimeStampUTC",
            "RecordTimeZone",
            "UserID",
            "TaskID",
            "Status",
            "ChangedDateTimeUTC",
            "IsChangedLocally",
            "CashboxName",
    };
}
