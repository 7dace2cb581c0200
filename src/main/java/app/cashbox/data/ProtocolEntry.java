/*
 * Writes audit entries to the Protocol database table and maps rows of that table back into
 * objects. The static log method is the central write path. It honours a global on/off flag,
 * normalizes the entity type, limits the text length, and gives entries made in the same instant
 * distinct timestamps through a counter shared under LOCK. logChanged, logCopied, logCreated and
 * logDeleted fill a string-resource template and pass the result to log. As a PendingTask, an
 * entry exposes its protocol text as its label, has no kind or id of its own, and does nothing
 * when executed.
 */
package app.cashbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.brideto.cashbox.model.printforms.PrintFormFactory;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.buffers.BufferLocal;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.Notification2;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.Snapshot;
import time.DateTime;

import java.util.Locale;

public final class ProtocolEntry extends PendingTask
{
    /**
     * fromCursor reads columns by position 0 to 6, so any query that feeds it must select the
     * columns in this order.
     */
    public static final String[] COLUMN_NAMES = {"ChangedDateTimeUTC", "IsChangedLocally", "UserID", "EntityTypeID", "EntityID", "EntityText", "ProtocolText", "VersionCode"};

    /**
     * log skips writing only when the stored value equals Boolean.FALSE, so any other value, null
     * included, lets logging proceed.
     */
    public static final BufferLocal LOGGING_ENABLED = new BufferLocal(new PrintFormFactory(17), 2);

    /**
     * Guards lastTimestamp and sequence, which every caller of log shares, so two entries made in
     * the same instant cannot get the same sequence number.
     */
    public static final Object LOCK = new Object();
    public static DateTime lastTimestamp = new DateTime(0L);
    public static int sequence = 0;
    public final String entityText;
    public final long entityId;
    public final int entityTypeId;
    public final String protocolText;
    public final long userId;

    /**
     * The change counter and the timestamp are stored together as a Snapshot in the inherited
     * state.
     */
    public ProtocolEntry(DateTime timestamp, int changeCounter, long userId, int entityTypeId, long entityId, String entityText, String protocolText)
    {
        this.userId = userId;
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
        this.entityText = entityText;
        this.protocolText = protocolText;
        this.state.set(new Snapshot(changeCounter, timestamp));
    }

    public static ProtocolEntry fromCursor(Cursor cursor)
    {
        DateTime timestamp;
        int changeCounter;
        long userId;
        int entityTypeId;
        long entityId;
        String entityText;
        String protocolText;
        // A null column 0 becomes the empty string. That string, and any other shorter than 23
        // characters, falls back to DateTime(0). Characters after the 23rd are ignored when
        // parsing.
        String date = cursor.isNull(0) ? "" : cursor.getString(0);
        if (date.length() >= 23) {
            timestamp = Utility.parseDateTimeDbUtc(date.substring(0, 23), false);
        } else {
            timestamp = new DateTime(0L);
        }
        // Null columns get fixed defaults: 0 for the counter and the entity type, -1 for the user
        // and entity ids, and the empty string for both texts.
        if (cursor.isNull(1)) {
            changeCounter = 0;
        } else {
            changeCounter = cursor.getInt(1);
        }
        if (cursor.isNull(2)) {
            userId = -1L;
        } else {
            userId = cursor.getLong(2);
        }
        if (cursor.isNull(3)) {
            entityTypeId = 0;
        } else {
            entityTypeId = cursor.getInt(3);
        }
        if (cursor.isNull(4)) {
            entityId = -1L;
        } else {
            entityId = cursor.getLong(4);
        }
        if (cursor.isNull(5)) {
            entityText = "";
        } else {
            entityText = cursor.getString(5);
        }
        if (cursor.isNull(6)) {
            protocolText = "";
        } else {
            protocolText = cursor.getString(6);
        }
        return new ProtocolEntry(timestamp, changeCounter, userId, entityTypeId, entityId, entityText, protocolText);
    }

    public static void disableLogging()
    {
        LOGGING_ENABLED.set(Boolean.FALSE);
    }

    public static void enableLogging()
    {
        LOGGING_ENABLED.set(Boolean.TRUE);
    }

    public static void deleteByEntityType(EntityType entityType)
    {
        // Removes every protocol row of the given entity type, whatever its entity id.
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Protocol WHERE EntityTypeID = " + entityType.code);
    }

    public static void log(long entityID, String entityText, String protocolText, EntityType entityType)
    {
        DateTime currentTime;
        ContentValues contentValues;

        if (Boolean.FALSE.equals(LOGGING_ENABLED.get())) {
            return;
        }
        // DISPLAY_ALL is never stored. Such entries are written as NONE.
        if (entityType == EntityType.DISPLAY_ALL) {
            entityType = EntityType.NONE;
        }
        // Longer text keeps its first 297 characters and gains "...", so the stored text has at
        // most 300 characters. For example, 350 characters become 297 + 3 = 300.
        if (protocolText.length() > 300) {
            protocolText = protocolText.substring(0, 297) + "...";
        }
        currentTime = SystemClock2.getCurrentTime();
        int sequenceNumber;
        Object obj = LOCK;
        // Three calls in the same instant get sequence 0, 1 and 2. The first call at a new time
        // resets it to 0. Because lastTimestamp starts at DateTime(0), the very first entry also
        // gets 0.
        synchronized(obj) {
            // entries within the same timestamp get a running number appended
            if (lastTimestamp.equals(currentTime)) {
                sequence += 1;
            } else {
                sequence = 0;
            }
            lastTimestamp = currentTime;
            sequenceNumber = sequence;
        }
        contentValues = new ContentValues();
        // The sequence number is appended to the millisecond timestamp as at least three digits,
        // so 2 becomes "002". A value above 999 would add a fourth digit.
        contentValues.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(currentTime) + String.format(Locale.getDefault(), "%03d", Integer.valueOf(sequenceNumber)));
        contentValues.put("IsChangedLocally", -1);
        // The user is taken from whoever is current when log runs, not from a parameter.
        contentValues.put("UserID", User.currentUser().userId);
        contentValues.put("EntityTypeID", entityType.code);
        contentValues.put("EntityID", entityID);
        contentValues.put("EntityText", entityText);
        // Line breaks become spaces after truncation, so the length limit above still holds.
        contentValues.put("ProtocolText", protocolText.replace('\n', ' ').replace('\r', ' '));
        Notification2 inactiveNotice = LicenseManager.inactiveNotice;
        contentValues.put("VersionCode", 40402000);
        CashboxDbHelper.getCheckedDatabase(false).insert("Protocol", null, contentValues);
    }

    public static void logWithResource(int entityTypeStringResId, long entityId, String entityText, String oldValue, String newValue, EntityType entityType)
    {
        String entityTypeString = DbUtility.resolveResourceString(DbUtility.appContext, entityTypeStringResId);
        logChanged(entityType, entityId, entityText, entityTypeString, oldValue, newValue);
    }

    public static void logChanged(EntityType entityType, long entityId, String entityText, String entityTypeString, String oldValue, String newValue)
    {
        String oldText = oldValue == null ? "" : oldValue;
        String newText = newValue == null ? "" : newValue;
        // In the template, $1 becomes the entity type name, $2 the old value and $3 the new value.
        // A null old or new value is written as an empty string.
        String changedText = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_protocolEntityChanged).replace("$1", entityTypeString);
        log(entityId, entityText, changedText.replace("$2", oldText).replace("$3", newText), entityType);
    }

    public static void logCopied(long entityId, String entityText, EntityType entityType)
    {
        String copiedText = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_protocolEntityCopied);
        log(entityId, entityText, copiedText, entityType);
    }

    public static void logCreated(long entityId, String entityText, EntityType entityType)
    {
        String createdText = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_protocolEntityCreated);
        log(entityId, entityText, createdText, entityType);
    }

    public static void logDeleted(long entityId, String entityText, EntityType entityType)
    {
        String deletedText = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_protocolEntityDeleted);
        log(entityId, entityText, deletedText, entityType);
    }

    /**
     * Entries need no work when run as a pending task.
     */
    @Override
    public final void execute()
    {
    }

    @Override
    public final String getLabel()
    {
        return this.protocolText;
    }

    @Override
    public final EntityType getKind() {
        // An entry reports kind NONE and id -1 whatever entity it records.
        return EntityType.NONE;
    }

    @Override
    public final long getId() {
        return -1L;
    }

}
