/*
 * Loads protocol rows in the background, filtered by entity type and id, a date range and free
 * search text, newest first and capped at 10000 rows. doInBackground builds one SQL WHERE string
 * from whichever filters are active, joins them with AND, runs the query and converts each row to
 * a ProtocolEntry.
 */
package app.protocol;

import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.settings3.EntityType;

import java.util.ArrayList;
import java.util.List;

public final class ProtocolLoader extends BaseAsyncTask {

    public final EntityType entityType;
    public final long entityId;
    public final String searchText;
    public final DateIntervalEnum dateRange;

    public ProtocolLoader(final EntityType entityType, final long entityId, final String searchText, final DateIntervalEnum dateRange) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.searchText = searchText;
        this.dateRange = dateRange;
    }

    @Override
    public final Object doInBackground() {
        StringBuilder whereClause = new StringBuilder();
        if (entityType != EntityType.DISPLAY_ALL) {
            whereClause.append("EntityTypeID=").append(entityType.typeId);
            // The entity id only narrows a specific type; with DISPLAY_ALL it is ignored, and -1
            // means any id.
            if (entityId != -1) {
                whereClause.append(" AND EntityID=").append(entityId);
            }
        }
        if (dateRange != DateIntervalEnum.ALL) {
            if(! whereClause.toString().isEmpty()) {
                whereClause.append(" AND ");
            }
            // Both interval ends are written as UTC strings, so BETWEEN compares them as text
            // against ChangedDateTimeUTC, ends included.
            whereClause.append("ChangedDateTimeUTC BETWEEN '").append(Utility.formatDateTimeMillisUtc(dateRange.getInterval().getStart())).append("' AND '").append(Utility.formatDateTimeMillisUtc(dateRange.getInterval().getEnd())).append("'");
        }
        if (!searchText.isBlank()) {
            // searchText must not be null. Doubling quotes keeps the value inside the SQL literal
            // and * acts as a wildcard: o'k*x becomes o''k%x and matches as LIKE '%o''k%x%' in
            // four columns.
            String filter = searchText.replace("'", "''").replace('*', '%');
            if(! whereClause.toString().isEmpty()) {
                whereClause.append(" AND ");
            }
            whereClause.append("(EntityText LIKE '%").append(filter).append("%' OR ProtocolText LIKE '%").append(filter).append("%' OR VersionCode LIKE '%").append(filter).append("%' OR ChangedDateTimeUTC LIKE '%").append(filter).append("%')");
        }

        List<ProtocolEntry> result = new ArrayList<>();
        SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
        String[] columns = ProtocolEntry.COLUMN_NAMES;

        String orderBy = "ChangedDateTimeUTC DESC";

        String limit = "10000";
        // The cursor closes when the block ends, even if reading a row fails.
        try(final Cursor cursor = database.query("Protocol", columns, whereClause.toString(), null, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                result.add(ProtocolEntry.fromCursor(cursor));
            }
        }
        return result;
    }
}
