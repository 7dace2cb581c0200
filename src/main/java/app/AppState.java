package app;

import app.database.DBManager;

/**
 * The state the screens show. refresh writes pending changes and drops the cached entities, so a
 * screen that comes back to the foreground reads current data.
 */
public final class AppState {

    private AppState() {
    }

    public static void refresh() {
        DBManager.cleanupCaches();
    }
}
