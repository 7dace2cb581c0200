/*
 * An Android service that hosts one background sync worker and shares its state with it through
 * public fields and two monitors. onStartCommand makes the service foreground on Android 8 and
 * later, and reads the sync interval from settings. Under syncLock it starts a ServiceWorkerThread
 * only when none is running yet. onDestroy clears the running flag and notifies waitLock, so a
 * worker blocked there wakes and can see that it should stop. Binding returns a SyncServiceBinder
 * that wraps this instance.
 */
package com.brideto.cashbox.model.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import app.helper.DbUtility;

import app.sync.SyncTracker;
import app.sync.SyncServiceBinder;
import app.sync.ServiceWorkerThread;

import app.settings3.SettingKey;

import app.dispatch3.SettingsDispatcher;

public class ServiceSync_Service extends Service {

    /**
     * This is true from the start of a worker until onDestroy. It is read and written only while
     * syncLock is held, so a repeated start command cannot launch a second thread.
     */
    public boolean syncRunning = false;
    public final Object syncLock = new Object();
    public SyncTracker syncTrigger = new SyncTracker();
    public SettingsDispatcher wakeLockHolder = null;
    /**
     * The value is in milliseconds. It is recomputed from the seconds setting on every start
     * command; for example, 30 seconds gives 30000.
     */
    public int syncIntervalMillis = 10000;
    public boolean syncPaused = false;
    public boolean syncIdle = true;
    /**
     * onDestroy notifies this monitor so that a thread waiting on it returns early and does not
     * sleep out its wait.
     */
    public final Object waitLock = new Object();
    public boolean wakeRequested = false;
    /**
     * This stays null if the system service lookup fails in onCreate, so every user of it has to
     * handle null.
     */
    public PowerManager powerManager = null;
    public boolean syncInProgress = false;
    public int syncCounter = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        AppLogger.warnTagged("Speedy", "ServiceSync_Service.onBind");
        return new SyncServiceBinder(this);
    }

    @Override
    public final void onCreate() {
        AppLogger.warnTagged("Speedy", "ServiceSync_Service.onCreate called...");
        // When the service is started before the database helper has a context, the helper is
        // initialised here with the service as its context.
        if (DbUtility.context == null) {
            DbUtility.init(this);
        }
        super.onCreate();

        try {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        } catch (Exception ex) {
            AppLogger.errorTagged("Speedy",
                    "ServiceSync_Service.onCreate: failed to get powerManager. " + ex.getClass() + " " + ex.getMessage());
            powerManager = null;
        }
    }

    @Override
    public final void onDestroy() {
        AppLogger.warnTagged("Speedy", "ServiceSync_Service.onDestroy (stopService)");
        super.onDestroy();

        // The locks are taken in a fixed order, syncLock first and then waitLock. The flags are
        // changed before the notify, so the woken thread sees the stop state.
        synchronized (syncLock) {
            syncIdle = true;
            syncRunning = false;
            synchronized (waitLock) {
                waitLock.notify();
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 8, a started service must call startForeground with a notification on a
        // channel. This channel is low importance, has no sound and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channel_name = getString(R.string.lbl_servicesSyncTitle);
            NotificationChannel mChannel =
                    new NotificationChannel("SyncService", channel_name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(this, "SyncService")
                    .setSmallIcon(getApplicationInfo().icon).setContentText(getText(R.string.lbl_servicesSyncTitle))
                    .setPriority(Notification.PRIORITY_LOW).build();
            // The notification id is 102. A later start command that reuses it updates the same
            // notification and does not add a second one.
            startForeground(102, notification);
        }

        AppLogger.warnTagged("Speedy", "ServiceSync_Service.onStartCommand called...");
        // The interval is refreshed even when a worker is already running, so that worker picks up
        // a changed setting through this shared field.
        syncIntervalMillis = SettingKey.SERVICE_SYNC_INTERVAL_SECS.getIntValue() * 1000;
        synchronized (syncLock) {
            if (!syncRunning) {
                syncRunning = true;
                AppLogger.warnTagged("Speedy",
                        "ServiceSync_Service.onStartCommand: initialize sync service service...");
                syncIdle = false;
                new ServiceWorkerThread(this, this).start();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service then gets onStartCommand again and starts a new worker.
        return START_STICKY;
    }

    @Override
    public final void onTimeout(int startId, int type) {
        super.onTimeout(startId, type);

        // The service stops when the system signals a foreground service timeout. onDestroy then
        // clears syncRunning and wakes the worker.
        stopSelf();
    }
}
