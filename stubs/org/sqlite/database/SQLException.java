/* Stand-in for the SQLite Android bindings (org.sqlite.database, not served by a registry): called members only, handing on to Android's own android.database.sqlite. */
package org.sqlite.database;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
