/*
 * Android service that holds a partial wake lock and, on Android O and later, runs in the
 * foreground with a silent low-importance notification. onStartCommand first checks that the app
 * context is available; if it is not, the service stops without asking to be restarted. onDestroy
 * stops the thread held in watchdogThread, releases the wake lock and removes the notification.
 * onBind returns a WatchdogServiceBinder that wraps this service. Nothing in this class assigns
 * watchdogThread.
 */
package com.brideto.devicedriverlib.tse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import appcontext.AppContext;

import app.model.tse2.WatchdogServiceBinder;
import app.model.tse2.SwissbitWatchdogThread;

/**
 * This class is responsible for frequently calling the Swissbit TSE watchdog timer.
 */
public class TSEDriver_Swissbit_WatchdogService extends Service {
    public TSEDriver_Swissbit_WatchdogService() {
    }

    /**
     * Watchdog thread, null when not running.
     */
    public SwissbitWatchdogThread watchdogThread = null;

    /**
     * Wake lock held while the service runs, released in onDestroy.
     */
    public PowerManager.WakeLock wakeLock = null;

    @Override
    public final IBinder onBind(Intent intent) {
        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.onBind called.");
        // Each bind creates a new binder around the same service instance.
        return new WatchdogServiceBinder(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.onDestroy called.");

        if(watchdogThread != null) {
            // The running flag is cleared before the interrupt, so a thread woken from sleep or
            // wait sees that it should stop.
            watchdogThread.running.set(false);
            watchdogThread.interrupt();
            watchdogThread = null;
        }

        try {
            if (wakeLock != null) {
                // Any exception from release is caught and logged, so onDestroy still goes on to
                // stopForeground.
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception e) {
            AppLogger.errorException("TSEDriver_Swissbit_WatchdogService.onDestroy: cannot release wakelock.", e);
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);


    }


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.onStartCommand called.");

        try {
            // Called only to test that the app context is available. If it throws,
            // START_NOT_STICKY keeps the system from restarting the service.
            AppContext.instance.getAppContext();
        }
        catch(Exception e) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onStartCommand: exception, no context, cannot proceed!");
            return START_NOT_STICKY;
        }

        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager != null) {
            // The lock is acquired only once, so repeated start commands do not stack
            // acquisitions. With no timeout it is held until onDestroy releases it.
            if (wakeLock == null) {
                try {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brideto.devicedriver_lib.tse.TSEDriver_Swissbit_WatchdogService:service");
                    wakeLock.acquire();
                } catch (Exception e) {
                    AppLogger.errorException("TSEDriver_Swissbit_WatchdogService.onStartCommand: cannot acquire wakelock.", e);
                }
            }
        }
        // Notification channels exist only from Android O. Below O the service never calls
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.lbl_tse);
            String channelId = "TSEWatchdog";
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            // The null sound and disabled badge keep the notification silent and unobtrusive.
            channel.setSound(null, null);
            channel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }

            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentText(getText(R.string.lbl_tse))
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();

            // 101 is the notification id; stopForeground in onDestroy removes this notification.
            startForeground(101, notification);
        }


        // START_STICKY asks the system to recreate the service if it is killed. The recreated
        // service runs this method again with a null intent, which the method does not use.
        return START_STICKY;
    }


}
