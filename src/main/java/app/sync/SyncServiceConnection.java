/*
 * Publishes the bound sync service to ServiceSyncManager on connect, handing it pendingRequests
 * and the current active flag as its pause state, and clears it again on disconnect.
 */
package app.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brideto.cashbox.model.network.ServiceSync_Service;

import app.log.AppLogger;

public final class SyncServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// The binder must be a SyncServiceBinder, or this cast throws ClassCastException.
		SyncServiceBinder binder = (SyncServiceBinder) iBinder;
		ServiceSync_Service service = binder.service;
		ServiceSyncManager.service = service;
		service.wakeLockHolder = ServiceSyncManager.pendingRequests;
		service.syncPaused = ServiceSyncManager.active;
		AppLogger.warnTagged("Speedy", "SyncServiceService: ServiceConnection.onServiceConnected (bound)");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		ServiceSyncManager.service = null;
		AppLogger.warnTagged("Speedy", "SyncServiceService: ServiceConnection.onServiceDisconnected (unbound)");
	}
}
