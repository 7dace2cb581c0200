/*
 * Static control point for the background sync service: it starts, stops and binds the service,
 * keeps one activity listener, and holds the fixed list of sync adapters. Binding goes through the
 * shared connection, which publishes the bound service in service and hands it pendingRequests and
 * the active flag. Most other methods copy service to a local and do nothing, or fall back, when
 * it is null. hasPendingWork, enable and getSyncStatus apply the same licence and account checks
 * before looking at the adapters. resyncEverything clears every adapter's state under lock so the
 * next sync sends everything again.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;
import app.lock.SyncHandler;
import app.async.SystemClock2;
import app.dispatch3.SettingsDispatcher;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.network.NetworkManager;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

public abstract class ServiceSyncManager {
	/**
	 * Set by setUserSyncing and copied into the service's syncPaused flag, both at once and again
	 * on every new connect.
	 */
	public static boolean active;
	public static SyncListener syncListener;
	public static Activity listenerActivity;
	/**
	 * Written by SyncServiceConnection on connect and cleared on disconnect; it is null while
	 * unbound, so readers copy it to a local before use.
	 */
	public static ServiceSync_Service service;
	/**
	 * Guards resyncEverything's clearing of all adapter states.
	 */
	public static final Object lock = new Object();
	/**
	 * Every adapter, in the order in which getSyncStatus, hasPendingWork and resyncEverything walk
	 * them.
	 */
	public static final CashboxUtils[] adapters;

	static {
		// Each adapter is built once at class load, and each SyncTask gets pendingCount set to 0
		// right after construction.
		TableSyncHandler table7 = new TableSyncHandler(7);
		PrinterSyncHandler printer = new PrinterSyncHandler();
		SyncTask counting1 = new SyncTask(1);
		counting1.pendingCount = 0;
		SyncHandler auxiliary1 = new SyncHandler(1);
		SyncTask counting5 = new SyncTask(5);
		counting5.pendingCount = 0;
		SyncTask counting3 = new SyncTask(3);
		counting3.pendingCount = 0;
		SyncTask counting4 = new SyncTask(4);
		counting4.pendingCount = 0;
		TableSyncHandler table3 = new TableSyncHandler(3);
		TableSyncHandler table5 = new TableSyncHandler(5);
		TableSyncHandler table4 = new TableSyncHandler(4);
		TableSyncHandler table8 = new TableSyncHandler(8);
		SyncTask counting10 = new SyncTask(10);
		counting10.pendingCount = 0;
		TableSyncHandler table9 = new TableSyncHandler(9);
		SyncTask counting8 = new SyncTask(8);
		counting8.pendingCount = 0;
		SyncTask counting9 = new SyncTask(9);
		counting9.pendingCount = 0;
		TableSyncHandler table2 = new TableSyncHandler(2);
		TableSyncHandler table0 = new TableSyncHandler(0);
		SyncTask counting7 = new SyncTask(7);
		counting7.pendingCount = 0;
		SyncTask counting0 = new SyncTask(0);
		counting0.pendingCount = 0;
		SyncTask counting6 = new SyncTask(6);
		counting6.pendingCount = 0;
		TableSyncHandler table6 = new TableSyncHandler(6);
		SyncTask counting2 = new SyncTask(2);
		counting2.pendingCount = 0;
		adapters = new CashboxUtils[]{table7, printer, counting1, auxiliary1, counting5, counting3, counting4, table3,
				table5, table4, table8, counting10, table9, counting8, counting9, table2, table0, counting7, counting0,
				counting6, table6, counting2, new SyncHandler(0), new TableSyncHandler(1),
				new ProtocolSyncEntity()};
	}

	/**
	 * A single connection is shared by every bind and unbind call, so unbinding always passes the
	 * same object that was bound.
	 */
	public static final SyncServiceConnection connection = new SyncServiceConnection();
	/**
	 * Handed to the service as its wakeLockHolder on each connect.
	 */
	public static final SettingsDispatcher pendingRequests = new SettingsDispatcher(16);

	/**
	 * Returns the bound service's tracker, or a fresh empty tracker while unbound.
	 */
	public static SyncTracker getTracker() {
		ServiceSync_Service current = service;
		if(current != null) {
			return current.syncTrigger;
		}
		return new SyncTracker();
	}

	/**
	 * Picks one status message by testing in order: licence, account data, active adapters,
	 * pending work, network, system time, the tracker's last status, the age of the last success,
	 * and finally whether the service runs. The first failing test decides, and most messages get
	 * the last-success line as a prefix when one exists.
	 */
	public static Message2 getSyncStatus(boolean isCheckNecessary) {
		int year = SettingKey.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTime().n();
		String resultPrefix = "";
		// only mention the last success if a real timestamp is stored
		if(year > 2000) {
			resultPrefix =
					DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_servicesSyncLastSuccess) + " " + Utility.formatDateTimeOrNull(SettingKey.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTime(), Utility.dotDateTimeSeconds, false)
							+ "\n";
		}
		// Without the licence the result is an info message with no text.
		if(LicenseManager.hasLicensedFeature(4) == false) {
			return Message2.newInfo();  // no other status message, if license is missing
		} else if(SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty() || SettingKey.SERVICE_ACCOUNT_PASSWD.getString().isEmpty()) {
			// no account data, show status message error
			Message2 result = Message2.newError();
			result.setText(resultPrefix + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesNoAccount));
			return result;
		} else {
			boolean isAnyAdapterActive = false;
			for(CashboxUtils adapter : adapters) {
				if(adapter.isReady() || adapter.isSupported()) {
					isAnyAdapterActive = true;
					break;
				}
			}
			if(isAnyAdapterActive == false) {
				Message2 result = Message2.newError();
				result.setText(resultPrefix + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesNoSync));
				return result;
			} else if(hasPendingWork() == false) {
				Message2 result = Message2.newError();
				result.setText(resultPrefix + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesNoSync));
				return result;
			} else if(NetworkManager.getInstance().isConnected() == false) {
				Message2 result = Message2.newWarning();
				result.setText(resultPrefix + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_services_http_444));
				return result;
			}

			// System time problems take precedence over the tracker's last error and keep their
			// own text, with the prefix put in front.
			Message2 status = SystemClock2.checkSystemTime();
			if(status.isWarningOrError()) {
				status.prependText(resultPrefix);
				return status;
			} else if(getTracker() != null && getTracker().status.isWarningOrError()) {
				Message2 result = Message2.newError();
				result.setType(getTracker().status.type);
				result.setText(resultPrefix + getTracker().status.text);
				return result;
			} else if(SettingKey.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTime().isBefore(SystemClock2.getCurrentTime().q(3))) {
				Message2 result = Message2.newWarning();
				StringUtils.setTextWithReplacement(3, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesSyncTooOld), "$1", result);
				return result;
			}

			// Checked only when the caller asks for it; the not-running warning carries no prefix.
			if(isCheckNecessary && isServiceIdle() == false) {
				Message2 result = Message2.newWarning();
				result.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesSyncNotRunning));
				return result;
			} else {
				Message2 result = Message2.newInfo();
				result.setText(resultPrefix + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesSyncRunningFine));
				return result;
			}
		}
	}

	/**
	 * Same result as hasPendingWork, as is isSyncEnabled below.
	 */
	public static boolean isEnabled() {
		return hasPendingWork();
	}

	public static boolean isSyncEnabled() {
		return hasPendingWork();
	}

	/** Whether the sync service is bound. */
	public static boolean isRunning() {
		return service != null;
	}

	/**
	 * Resets all adapter states without forcing the service to start.
	 */
	public static void reset() {
		resyncEverything(false);
	}

	/**
	 * True only when a service is bound and its syncIdle flag is false, read under the service's
	 * syncLock; unbound gives false.
	 */
	public static boolean isServiceIdle() {
		boolean result = false;
		ServiceSync_Service current = service;
		if(current != null){
			synchronized (current.syncLock) {
				result = !current.syncIdle;
			}
		}
		return result;
	}

	/**
	 * Returns true, if the sync service is licensed, has account data, is enabled and at least one adapter
	 * is ready or supported.
	 *
	 * @return true, if sync service has tasks
	 */
	public static boolean hasPendingWork() {
		boolean result = false;
		// All four conditions must hold before any adapter is consulted; the loop stops at the
		// first adapter that is ready or supported.
		if(LicenseManager.hasLicensedFeature(4) && SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty() == false && SettingKey.SERVICE_ACCOUNT_PASSWD.getString().isEmpty() == false && SettingKey.SERVICE_SYNC_ENABLED.getBoolean()) {
			for(CashboxUtils adapter : adapters) {
				if(adapter.isReady() || adapter.isSupported()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The flag is stored even while unbound, so the next onServiceConnected applies it.
	 */
	public static void setUserSyncing(boolean b) {
		active = b;
		ServiceSync_Service current = service;
		if(current != null) {
			current.syncPaused = b;
		}
	}

	/**
	 * Acts only when both the activity and the listener match the current registration, so a
	 * caller holding an older pair cannot clear a newer one. Unbind failures are logged and
	 * swallowed.
	 */
	public static void removeOnSyncFinishedListener(Activity activity, SyncListener listener) {
		if(syncListener == listener && listenerActivity == activity) {
			syncListener = null;
			listenerActivity = null;
			try {
				activity.unbindService(connection);
			} catch(Exception e) {
				AppLogger.errorTagged("Speedy", "ServiceSync.removeOnSyncFinishedListener: unbindService failed, this is uncritical. Maybe it was not bound before? " + e.getClass().toString() + " " + e.getMessage());
			}
		}
	}

	/**
	 * Replaces any earlier registration, which also unbinds the earlier activity, then binds the
	 * new activity with BIND_ABOVE_CLIENT. The listener is stored even if binding returns false or
	 * throws.
	 */
	public static void setOnSyncFinishedListener(Activity activity, SyncListener listener) {
		if(listenerActivity != null && syncListener != null) {
			removeOnSyncFinishedListener(listenerActivity, syncListener);
		}
		syncListener = listener;
		listenerActivity = activity;

		try {
			AppLogger.warnTagged("Speedy", "ServiceSync.setOnSyncFinishedListener: bind " + activity.getLocalClassName() + " to sync service");
			if(activity.bindService(new Intent(activity, ServiceSync_Service.class), connection, Context.BIND_ABOVE_CLIENT) == false) {
				AppLogger.wtfTagged("Speedy", "ServiceSync.setOnSyncFinishedListener: bindService failed with return false!");
			}
		} catch(Exception e) {
			ExceptionLogger.logException(e, new StringBuilder("ServiceSync.setOnSyncFinishedListener: bindService failed with "), " ", "Speedy");
		}
	}

	/**
	 * addListener and removeListener only forward to the two listener methods above.
	 */
	public static void addListener(Activity activity, SyncListener listener) {
		setOnSyncFinishedListener(activity, listener);
	}

	public static void removeListener(Activity activity, SyncListener listener) {
		removeOnSyncFinishedListener(activity, listener);
	}

	/**
	 * startSync forwards to enable and stopSync to disable.
	 */
	public static void startSync(boolean b) {
		enable(b);
	}

	public static void stopSync() {
		disable();
	}

	/**
	 * Unbinds the listener activity if one is set but keeps both listener fields, so a later
	 * enable binds it again; then stops the service. An exception in either step is logged and
	 * ends the method.
	 */
	public static void disable() {
		AppLogger.warnTagged("Speedy", "ServiceSync.disable...");
		Intent intent = new Intent(DbUtility.requireContext(), ServiceSync_Service.class);
		try {
			Context context = listenerActivity;
			if(context != null) {
				context.unbindService(connection);
			}
			DbUtility.requireContext().stopService(intent);
			AppLogger.warnTagged("Speedy", "ServiceSync.disabled.");
		} catch(Exception e1) {
			AppLogger.errorTagged("Speedy", "ServiceSync.disable: error during stopService " + e1.getClass().getName() + " " + e1.getMessage());
		}
	}

	/**
	 * Start the sync service, if it is licensed and account data exists.
	 *
	 * @param b if true, the service is started even if the sync setting is disabled
	 */
	public static void enable(boolean b) {
		// start only, if allowed and setting does not prohibit service
		if(LicenseManager.hasLicensedFeature(4) && SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty() == false && SettingKey.SERVICE_ACCOUNT_PASSWD.getString().isEmpty() == false && (SettingKey.SERVICE_SYNC_ENABLED.getBoolean() || b)) {
			AppLogger.warnTagged("Speedy", "ServiceSync.enable. Start service...");
			Intent intent = new Intent(DbUtility.requireContext(), ServiceSync_Service.class);
			// From Android O on, a background start must use startForegroundService, after which
			// the service itself has to call startForeground.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DbUtility.requireContext().startForegroundService(intent);
			} else {
				DbUtility.requireContext().startService(intent);
			}

			// Calls setOnSyncFinishedListener with the same pair, which unbinds and then binds
			// again to the service just started.
			SyncListener listener = syncListener;
			if(listener != null) {
				Activity activity = listenerActivity;
				if(activity != null) {
					setOnSyncFinishedListener(activity, listener);  // rebind the listener to the started service
				}
			}
		}
	}

	/**
	 * Trigger immediate sync and do not wait for timeout.
	 */
	public static void triggerSyncNow() {
		// Does nothing while unbound. wakeRequested is set first and stays set even if no thread
		// waits on waitLock; notify wakes at most one waiting thread.
		ServiceSync_Service service = ServiceSyncManager.service;
		if(service != null) {
			AppLogger.warnTagged("Speedy", "ServiceSync_Service.triggerSyncNow: call threadSignalingObject.notify()");
			service.wakeRequested = true;
			synchronized(service.waitLock) {
				service.waitLock.notify();
			}
		}
	}

	/**
	 * Clears every adapter's state under lock and empties the stored last-sync-server setting.
	 * With b true and no pending work, enable(true) is called, which ignores the sync-enabled
	 * setting but still needs licence and account.
	 */
	public static void resyncEverything(boolean b) {
		AppLogger.warnTagged("Speedy", "ServiceSync: resyncEverything");
		synchronized(ServiceSyncManager.lock) {
			for(CashboxUtils adapter : adapters) {
				adapter.clearState();
			}
			SettingKey.SERVICE_SYNC_LAST_SYNC_SERVER.setValue("", true);
		}
		if(b && hasPendingWork() == false) {
			enable(true);
		}
	}
}
