package core.shared.cashbox.model;

import app.database.DBManager;

/**
 * Refreshes the app's state after a closing: pending changes are written and the cached entities
 * dropped, so every screen reads the closed state.
 */
public final class AppStateManager {

    private static final AppStateManager INSTANCE = new AppStateManager();

    private AppStateManager() {
    }

    public static AppStateManager getInstance() {
        return INSTANCE;
    }

    public void refresh(boolean notifyListeners, boolean reloadSettings) {
        DBManager.cleanupCaches();
    }
}
