package app.access;

import app.db.CashboxDbHelper;

/**
 * Guards writes to the database: checkAccess opens the database if needed and throws when it
 * cannot be opened, before anything is created in it.
 */
public final class AccessGuard {

    private AccessGuard() {
    }

    public static void checkAccess() {
        CashboxDbHelper.getCheckedDatabase(true);
    }
}
