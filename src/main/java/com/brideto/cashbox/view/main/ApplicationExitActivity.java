package com.brideto.cashbox.view.main;

import android.os.Bundle;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.model.tse.DelayedTask;
import app.pelsavio.CallbackDispatcher;
import app.pelsavio.TaskDispatcher;
import app.sync.ServiceSyncManager;

/**
 * Ends the application. It asks the sync service for a last sync and waits for it to finish,
 * 15 seconds at most, then installs a downloaded update ("finishAndInstall" with "installPath"),
 * restarts the app ("finishAndRestart") or just closes it. It is not a ThemedActivity, because it
 * is also started before the application is initialized (to install an update).
 */
public class ApplicationExitActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;
    public static final long SYNC_TIMEOUT_MS = 15000L;

    public final Timer exitTimer = new Timer("ApplicationExitTimer");
    public final AtomicBoolean finishing = new AtomicBoolean(false);
    public CallbackDispatcher syncStatusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shutdownSync();
    }

    /**
     * Without pending sync work the activity finishes at once. Otherwise it waits until the sync
     * reports that it has finished, or until the timeout ends the wait.
     */
    public final void shutdownSync() {
        if (!ServiceSyncManager.hasPendingWork()) {
            performFinish();
            return;
        }
        AppLogger.warn("ApplicationExitActivity.shutdownSync: wait for the last sync before exit...");
        this.syncStatusListener = new CallbackDispatcher(10, this);
        ServiceSyncManager.setOnSyncFinishedListener(this, this.syncStatusListener);
        ServiceSyncManager.triggerSyncNow();
        this.exitTimer.schedule(new DelayedTask(2, this), SYNC_TIMEOUT_MS);
    }

    /** Runs once, from the sync listener or the timeout, whichever comes first. */
    public final void performFinish() {
        if (!this.finishing.compareAndSet(false, true)) {
            return;
        }
        this.exitTimer.cancel();
        if (this.syncStatusListener != null) {
            ServiceSyncManager.removeOnSyncFinishedListener(this, this.syncStatusListener);
        }
        runOnUiThread(new TaskDispatcher(18, this));
    }

    /** Closes every activity of the app and ends its process. */
    public final void finishApplication() {
        AppLogger.warn("ApplicationExitActivity.finishApplication: exit application.");
        finishAffinity();
        System.exit(0);
    }
}
