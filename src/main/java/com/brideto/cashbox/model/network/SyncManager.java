package com.brideto.cashbox.model.network;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import app.sync.ServiceSyncManager;

/**
 * Sync notifications for screens. A registered listener hears of each sync that finished
 * successfully; registration goes through ServiceSyncManager, which keeps one listening activity at
 * a time.
 */
public final class SyncManager {

    public enum SyncEvent {
        E_SYNC_FINISHED_SUCCESS
    }

    public interface SyncListener {
        void onSyncEvent(SyncEvent syncEvent);
    }

    /** The code ServiceSyncManager's listeners get when a sync has finished without error. */
    private static final int CODE_SYNC_FINISHED_SUCCESS = 6;

    private static final Map<SyncListener, app.sync.SyncListener> bridges = new HashMap<>();

    private SyncManager() {
    }

    public static void registerListener(Activity activity, final SyncListener listener) {
        app.sync.SyncListener bridge;
        synchronized (bridges) {
            bridge = bridges.get(listener);
            if (bridge == null) {
                bridge = new app.sync.SyncListener() {
                    @Override
                    public void onSyncEvent(int event) {
                        if (event == CODE_SYNC_FINISHED_SUCCESS) {
                            listener.onSyncEvent(SyncEvent.E_SYNC_FINISHED_SUCCESS);
                        }
                    }
                };
                bridges.put(listener, bridge);
            }
        }
        ServiceSyncManager.addListener(activity, bridge);
    }

    public static void unregisterListener(Activity activity, SyncListener listener) {
        app.sync.SyncListener bridge;
        synchronized (bridges) {
            bridge = bridges.remove(listener);
        }
        if (bridge != null) {
            ServiceSyncManager.removeListener(activity, bridge);
        }
    }
}
