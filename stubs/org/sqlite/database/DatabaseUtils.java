/* Stand-in for the SQLite Android bindings (org.sqlite.database, not served by a registry): called members only, handing on to Android's own android.database.sqlite. */
package org.sqlite.database;

public final class DatabaseUtils {
    private DatabaseUtils() {
    }

    /** The value as an SQL string literal: in single quotes, with each quote doubled. */
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
