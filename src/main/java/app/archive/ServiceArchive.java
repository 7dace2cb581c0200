/*
 * Archives old rows of one local table in three calls that must run in order, with subclasses
 * supplying the table, key columns, ID column and sync table name. collectEntries selects up to
 * 200 IDs of unmarked rows changed before a cutoff and turns them into an ArchiveBatch naming the
 * sync table, the columns to return and the conditions to match. The rows that match it, with
 * their key columns and ChangedDateTimeUTC, go to compareTimestamps, which marks each local row -4
 * (archive) or -1 (resync). deleteClientData then removes all rows marked -4. errorCount and
 * archivedCount are shared by the first two steps and reset by collectEntries.
 */
package app.archive;

import android.database.Cursor;

import time.DateTime;

import app.db.CashboxDbHelper;

import app.files2.Utility;

import app.log.AppLogger;

import app.settings3.SettingKey;

import time.DateTimeValue;

import app.ui.helpers.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/// Abstract class - no instances shall be created from it, only from its subclasses.
///
/// Archives the entries of one table:
/// - step 1: [collectEntries] collects the old entries
/// - step 2: [compareTimestamps] compares their timestamps with the server's and marks them
/// - step 3: [deleteClientData] deletes the entries marked for archiving
public abstract class ServiceArchive {

    /**
     * Incremented by compareTimestamps for each skipped row; reset to 0 by collectEntries, so the
     * total covers one batch only when each cycle starts with collectEntries.
     */
    public long errorCount = 0;
    /**
     * Incremented by compareTimestamps for every row it updates, whether the marker is -4 or -1;
     * deleteClientData does not use this field and keeps its own local count.
     */
    public long archivedCount = 0;

    /// Name of the local table.
    public abstract String getTableName();


    /// Key columns that identify one row of the table.
    public abstract String[] getKeyColumns();

    /// Column holding the main entity ID.
    public abstract String getIdColumn();

    /// Name of the sync table the batch refers to.
    public abstract String getSyncTableName();

    /**
     * Step 1: collects the main entity IDs selected by {@link #buildCollectQuery} and builds
     * the batch with the key columns, ChangedDateTimeUTC and the conditions for these IDs.
     * @param archiveUntilDateTime entries changed before this time are collected
     * @return the batch, or null if no entries were found
     */
    public ArchiveBatch collectEntries(DateTime archiveUntilDateTime) {
        archivedCount = 0;
        errorCount = 0;
        // Defaults are an empty table name, empty arrays and a limit of 200, which matches the
        // LIMIT 200 of the collect queries; the batch is returned only when IDs are found.
        ArchiveBatch batch = new ArchiveBatch();
        batch.tableName = "";
        batch.columns = new JSONArray();
        batch.conditions = new JSONArray();
        batch.limit = 200;
        try {
            Cursor sqlCursor;
            String sqlRaw = "";
            sqlRaw = buildCollectQuery(archiveUntilDateTime);
            // collectEntries reads column 0 of the result as the ID, so any buildCollectQuery
            // override must select the ID column first.
            sqlCursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery(sqlRaw, null);
            try {
                AppLogger.warn("ServiceArchiveAbstract.step1_collect: " + sqlCursor.getCount() + " mainEntityID's found in " + getTableName() + " (there might be more actual DB rows for each mainEntityID!)");
                JSONArray mainEntityIds = new JSONArray();
                while (sqlCursor.moveToNext() ) {
                    // A NULL ID is put into the list as null rather than skipped.
                    mainEntityIds.put(sqlCursor.isNull(0) ? null : sqlCursor.getString(0));
                    AppLogger.warn("ServiceArchiveAbstract.step1_collect: selected mainEntityID " + (sqlCursor.isNull(0) ? "" : sqlCursor.getString(0)) + " in " + getTableName());
                }
                // With IDs found, the columns are the key columns followed by ChangedDateTimeUTC,
                // e.g. ["ReceiptID","ReceiptPosID","ChangedDateTimeUTC"] for receipt positions.
                if (mainEntityIds.length() > 0) {
                    batch.tableName = getSyncTableName();
                    for (String column : getKeyColumns()) {
                        batch.columns.put(column);
                    }
                    batch.columns.put("ChangedDateTimeUTC");
                    // Only for ProtocolArchive, a first condition limits the matches to this app's
                    // AppUUID; this is why the Protocol key columns leave AppUUID out.
                    if (this instanceof ProtocolArchive) {
                        JSONArray condition = new JSONArray();
                        condition.put("AppUUID");
                        condition.put("=");
                        condition.put(SettingKey.APP_UUID.getValue());
                        batch.conditions.put(condition);
                    }
                    // Each condition is a three-element array [column, operator, value]; here it
                    // is the ID column with IN and the whole ID list, e.g.
                    // ["ReceiptID","IN",["7","9"]].
                    JSONArray condition = new JSONArray();
                    condition.put(getIdColumn());
                    condition.put("IN");
                    condition.put(mainEntityIds);
                    batch.conditions.put(condition);
                } else {
                    // The cursor is closed here because this return skips the close after the try
                    // block; null tells the caller there is nothing to archive.
                    sqlCursor.close();
                    return null;
                }
            } catch (Throwable throwable) {
                // On any failure the cursor is closed before rethrowing, and a failure of that
                // close is kept as a suppressed exception.
                if (sqlCursor != null) {
                    try {
                        sqlCursor.close();
                    } catch (Throwable closeException) {
                        throwable.addSuppressed(closeException);
                    }
                }
                throw throwable;
            }
            sqlCursor.close();
        } catch (Exception sqlException) {
            // The error is logged and rethrown, so a failed query reaches the caller instead of
            // producing an empty batch.
            AppLogger.wtfException("ServiceArchiveAbstract.step1_collect: failed for " + getTableName(), sqlException);
            throw sqlException;
        }
        return batch;
    }

    /**
     * Default step-1 query: IDs of rows changed before the cutoff and still unmarked
     * (IsChangedLocally = 0), at most 200; the cutoff is formatted as UTC with milliseconds and
     * compared as quoted text.
     */
    public String buildCollectQuery(DateTime archiveUntilDateTime) {
        String sqlRaw = "";
        sqlRaw = "SELECT " + getIdColumn() + 
                " FROM " + getTableName() + 
                " WHERE ChangedDateTimeUTC < '" + Utility.formatDateTimeMillisUtc(archiveUntilDateTime) + "'" +
                " AND IsChangedLocally = 0" +
                " LIMIT 200";
        return sqlRaw;
    }

    /// Step 2: compare timestamps of each entity on client/server.
    ///
    /// If the local entry is older than or as old as the server entry, it is marked
    /// for archiving (IsChangedLocally = -4).
    ///
    /// If the local entry is younger than the server entry, it is marked as changed
    /// (IsChangedLocally = -1), so it will be synced again.
    ///
    /// @param matches JSON array of json objects with the key columns and "ChangedDateTimeUTC" of each row
    public final void compareTimestamps(JSONArray matches) {
        // Each row is handled on its own; any row that fails is counted in errorCount and skipped,
        // and the loop goes on with the next row.
        for (int rowIdx = 0; rowIdx < matches.length(); rowIdx++) {
            JSONObject dataRow = AppUtils.getJsonObjectAt(matches, rowIdx);
            // WHERE <key column> = '<value>' AND ...
            StringBuilder sqlWhere = new StringBuilder();
            for (String column : getKeyColumns()) {
                if (sqlWhere.length() > 0) {
                    sqlWhere.append(" AND ");
                }
                sqlWhere.append(column);
                sqlWhere.append(" = '");
                // A missing key value becomes '' through the default, and single quotes are
                // doubled, so a value O'Neil is written as 'O''Neil'.
                sqlWhere.append(String.valueOf(AppUtils.getStringOrDefault(dataRow, column, "")).replace("'", "''"));
                sqlWhere.append("'");
            }
            // This can only happen when getKeyColumns() is empty, because every key column appends
            // at least "column = ''".
            if (sqlWhere.length() == 0) {
                AppLogger.wtf("ServiceArchiveAbstract.step2CompareEntityTimestamps: sqlWhere is empty! Wrong server response?! Must skip this entry!");
                errorCount++;
                continue;
            }
            String serverChangedDateTimeStr = AppUtils.getStringOrDefault(dataRow, "ChangedDateTimeUTC", null);
            // A null or unparsable server timestamp yields null and sends the row to the error
            // branch below.
            DateTime serverChangedDateTime = Utility.parseDateTime(serverChangedDateTimeStr, Utility.isoDateTimeFractional, true);
            if (serverChangedDateTime == null) {
                AppLogger.wtf("ServiceArchiveAbstract.step2CompareEntityTimestamps: invalid serverChangedDateTime '" + AppUtils.getStringOrDefault(dataRow, "ChangedDateTimeUTC", null) + "' for data row '" + dataRow + "'");
                errorCount++;
                continue;
            }
            // Only rows whose IsChangedLocally is still 0 are looked up, so a row that was already
            // marked or changed since step 1 returns nothing and ends as an error below.
            String sqlRaw = "SELECT ChangedDateTimeUTC FROM " + getTableName() + " WHERE " +
                    sqlWhere +
                    " AND IsChangedLocally = 0";
            int isChangedLocally = 0;
            Cursor sqlCursor;
            try {
                sqlCursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery(sqlRaw, null);
                try {
                    // Only the first matching row's timestamp is compared.
                    if (sqlCursor != null && sqlCursor.moveToFirst() ) {
                        String clientChangedDateTimeStr = null;
                        clientChangedDateTimeStr = sqlCursor.isNull(0) ? null : sqlCursor.getString(0);
                        DateTimeValue clientChangedDateTime = Utility.parseDateTime(clientChangedDateTimeStr, Utility.isoDateTimeFractional, true);
                        if (clientChangedDateTime == null) {
                            AppLogger.wtf("ServiceArchiveAbstract.step2CompareEntityTimestamps: invalid clientChangedDateTime '" + (sqlCursor.isNull(0) ? "" : sqlCursor.getString(0)) + "' for entry " + sqlWhere);
                            errorCount++;
                            sqlCursor.close();
                            continue;
                        }
                        // Archive is the default, so equal times stay -4 because neither isBefore
                        // nor isAfter holds; e.g. client 10:00:00.000 against server 10:00:00.000
                        // gives -4, while client 10:00:01.000 against the same server time gives
                        // -1.
                        isChangedLocally = -4;
                        if (clientChangedDateTime.isBefore(serverChangedDateTime)) {
                            AppLogger.debug("ServiceArchiveAbstract.step2CompareEntityTimestamps: " + getTableName() + ". Local entry (" + clientChangedDateTime.format(Utility.isoDateTimeMillis) + ") is older than the server entry (" + serverChangedDateTime.format(Utility.isoDateTimeMillis) + ") for " + sqlWhere + ". Mark it as 'archive'.");
                        } else if (clientChangedDateTime.isAfter(serverChangedDateTime)) {
                            AppLogger.error("ServiceArchiveAbstract.step2CompareEntityTimestamps: " + getTableName() + ". Local entry (" + clientChangedDateTime.format(Utility.isoDateTimeMillis) + ") is younger than the server entry (" + serverChangedDateTime.format(Utility.isoDateTimeMillis) + ") for " + sqlWhere + ". Mark it as 'changed' to trigger resync.");
                            isChangedLocally = -1;
                        }
                    }
                } catch (Throwable throwable) {
                    if (sqlCursor != null) {
                        try {
                            sqlCursor.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    }
                    throw throwable;
                }
                if (sqlCursor != null) {
                    sqlCursor.close();
                }
            } catch (Exception sqlException) {
                AppLogger.wtfException("ServiceArchiveAbstract.step2CompareEntityTimestamps: sql '" + sqlRaw + "' failed ", sqlException);
                errorCount++;
                continue;
            }

            // A value still at 0 means the SELECT found no row, since every path through the query
            // either sets a marker or skips the row.
            if (isChangedLocally == 0) {
                AppLogger.error("ServiceArchiveAbstract.step2CompareEntityTimestamps: sql '" + sqlRaw + "' didn't produce a result! isChangedLocally is still 'unchanged'. Why?");
                errorCount++;
                continue;
            }
            // The update repeats the key condition and IsChangedLocally = 0, so only the row just
            // compared is marked; an exception from this statement is not caught and ends the
            // loop.
            sqlRaw = "UPDATE " + getTableName() + " SET IsChangedLocally = " + isChangedLocally + " WHERE " + sqlWhere + " AND IsChangedLocally = 0";
            CashboxDbHelper.getCheckedDatabase(false).execSQL(sqlRaw);
            archivedCount++;
        }
        if (errorCount > 0) {
            AppLogger.error("ServiceArchiveAbstract.step2CompareEntityTimestamps: " + errorCount + " errors happened in total for table " + getTableName() + "! These entries will be ignored for archiving.");
        }
        AppLogger.debug("ServiceArchiveAbstract.step2CompareEntityTimestamps: " + archivedCount + " rows marked with 'archive' in " + getTableName());
    }

    /// Step 3: delete the entities with status IsChangedLocally == -4.
    /// @return the number of deleted entities
    public long deleteClientData() {
        // This local variable shadows the field, so the returned count does not depend on step 2.
        long archivedCount = 0;

        try {
            // sql count
            String sqlAlreadySelected = "SELECT count(*) FROM " + getTableName() + " WHERE IsChangedLocally=-4";
            Cursor cursorCount = CashboxDbHelper.getCheckedDatabase(false).rawQuery(sqlAlreadySelected, null);
            if (cursorCount != null) {
                try {
                    // An empty result or a NULL count is treated as zero.
                    if (!cursorCount.moveToFirst() || cursorCount.isNull(0)) {
                        archivedCount = 0;
                    } else {
                        archivedCount = cursorCount.getLong(0);
                    }
                } catch (Throwable throwable) {
                    try {
                        cursorCount.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }
            }
            if (cursorCount != null)
            cursorCount.close();
        } catch (Exception sqlException) {
            AppLogger.wtfException("ServiceArchiveAbstract.step3DeleteClientData: select count(*) failed", sqlException);
            // When the count fails, it is logged and set to 0, so nothing is deleted.
            archivedCount = 0;
        }

        // The DELETE runs only for a positive count and is not caught; the value returned is the
        // count taken before the delete.
        if (archivedCount > 0) {
            String sqlRaw = "DELETE FROM " + getTableName() + " WHERE IsChangedLocally=-4";
            CashboxDbHelper.getCheckedDatabase(false).execSQL(sqlRaw);
            AppLogger.warn("ServiceArchiveAbstract.step3DeleteClientData: successfully deleted " + archivedCount + " entries in total from " + getTableName());
        }
        return archivedCount;
    }

}
