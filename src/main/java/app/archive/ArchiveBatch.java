package app.archive;

import org.json.JSONArray;

/**
 * Result of step 1 of the archiving: the sync table, the requested columns,
 * the where conditions and the row limit.
 */
public final class ArchiveBatch {
    public String tableName;
    public JSONArray columns;
    public JSONArray conditions;
    /**
     * Starts at 200 to match the collect query's LIMIT; child tables raise it, since one ID can
     * match many rows.
     */
    public int limit;
}
