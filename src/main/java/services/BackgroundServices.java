package services;

import app.accounting.DaldaFenAccountingUtils;
import app.sync.ServiceSyncManager;

/**
 * Starts the services that run in the background once the application is initialized: the sync
 * service (when it is licensed and an account is set up) and the accounting service, which books
 * closing runs that have no accounting entries yet.
 */
public final class BackgroundServices {

    private BackgroundServices() {
    }

    /**
     * @param forceSync start the sync service even when its setting is switched off
     * @param restart   stop a running sync service first
     */
    public static void start(boolean forceSync, boolean restart) {
        if (restart) {
            ServiceSyncManager.disable();
        }
        ServiceSyncManager.enable(forceSync);
        DaldaFenAccountingUtils.startDaldaFenService();
    }
}
