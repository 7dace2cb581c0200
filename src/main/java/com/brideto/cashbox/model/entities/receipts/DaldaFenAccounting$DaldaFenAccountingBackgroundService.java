package com.brideto.cashbox.model.entities.receipts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.services.account.ActionTask;

public class DaldaFenAccounting$DaldaFenAccountingBackgroundService extends Service {
        public static final int DEFAULT_START_FLAGS = 0;
        // The executor that runs the accounting task
        public ExecutorService executor;
        // Whether the accounting task has already been started
        public final AtomicBoolean running = new AtomicBoolean(false);

        /**
         * Runs the service in the foreground (Android 8 and later) and starts the accounting task once
         * on a single-thread executor.
         *
         * @param intent  The Intent
         * @param flags   Additional data about this request.
         * @param startId A unique integer representing this specific request to start.
         * @return START_NOT_STICKY
         */
        @Override
        public final int onStartCommand(final Intent intent, final int flags, final int startId) {

            //noinspection ConstantConditions
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
                // On Android 8 and later the service runs in the foreground with a low-importance
                // notification, which keeps it alive while the task runs.
                NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                final String CHANNEL_ID = "accountingService";
                String name = getString(R.string.lbl_DATEV);
                NotificationChannel importanceChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                // No sound and no badge, so the notification stays silent.
                importanceChannel.setSound(null, null);
                importanceChannel.setShowBadge(false);
                // Creating a channel with an existing ID does not add a second channel, so
                // repeated starts may run this code again.
                mNotifyManager.createNotificationChannel(importanceChannel);
                Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(getApplicationInfo().icon)
                       .setContentText(getText(R.string.lbl_DATEV))
                       .setPriority(Notification.PRIORITY_LOW);
                startForeground(4569, builder.build()); //make this a foreground service
            }

            // Repeated start commands do not queue a second task. The flag is cleared only in
            // onDestroy, so a new task runs only after the service has been destroyed and started
            // again.
            if (running.compareAndSet(false, true)) { // If not already running
                // onDestroy shuts the executor down and sets it to null, so a restart needs a
                // fresh executor.
                if ((executor == null) || (executor.isShutdown())) {
                    executor = Executors.newSingleThreadExecutor();
                }
                executor.execute(new ActionTask(7, this));
            }
            return START_NOT_STICKY & START_FLAG_RETRY;
        }

        /**
         * Service is not used for binding but for Intents
         *
         * @param intent ignored
         * @return null
         */
        @Override
        public final IBinder onBind(final Intent intent) {
            return null;
        }

        /**
         * Stops the Executor.
         */
        @Override
        public final void onDestroy() {
            AppLogger.warn("DaldaFenAccountingBackgroundExecutor.shutdown");
            running.set(false);
            try {
                if (executor != null) {
                    executor.shutdown();                            // stop the executor service - but that doesn't actually abort running tasks...
                    // shutdownNow interrupts the running task. Whether it stops depends on the
                    // task reacting to the interrupt.
                    executor.shutdownNow();
                    // Cleared so the next onStartCommand creates a new executor.
                    executor=null;
                }
            } catch (Exception x) {
                AppLogger.wtfException("DaldaFenAccountingBackgroundExecutor.shutdown: failed with ", x);
            }
        }
}
