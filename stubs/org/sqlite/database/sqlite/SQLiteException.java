/* Stand-in for the SQLite Android bindings (org.sqlite.database, not served by a registry): called members only, handing on to Android's own android.database.sqlite. */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Android's exception as this binding's own, so that callers catch it under this name. */
    static SQLiteException of(android.database.SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }
}
