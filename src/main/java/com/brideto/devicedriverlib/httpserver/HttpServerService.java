/*
 * Android service that hosts the HTTP server and an optional HTTPS server. onCreate prepares a
 * partial wake lock and, on API 26 and later, moves the service to the foreground with a
 * low-importance notification. The first onStartCommand reads ports and path-to-handler-class
 * pairs from the intent extras, instantiates and starts each handler, then launches one
 * HttpServerThread per enabled port; these threads share one handler map and wake lock. onDestroy
 * stops the threads, shuts down every handler and resets the state.
 */
package com.brideto.devicedriverlib.httpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import appcontext.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import http.RequestHandler;
import http.HttpServerThread;

public class HttpServerService extends Service {

    /**
     * Created in onCreate but not acquired here; it is handed to each server thread.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Guards onStartCommand so handlers are registered and threads started only once, until
     * onDestroy sets it back to false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final HashMap<String, RequestHandler> listeners = new HashMap<>();
    public HttpServerThread httpServer = null;
    public HttpServerThread httpsServer = null;

    public HttpServerService() {
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Speedy:HttpServerServiceLock");

        if(Build.VERSION.SDK_INT >= 26) {
            // Set up notification channel
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.lbl_apiService);
            NotificationChannel productChannel = new NotificationChannel("ApiService", channelName, NotificationManager.IMPORTANCE_LOW);
            productChannel.setSound(null, null);
            productChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(productChannel);

            // build persistent notification
            Notification.Builder notifBuilder = new Notification.Builder(this, "ApiService");
            notifBuilder.setSmallIcon(getApplicationInfo().icon);
            notifBuilder.setContentText(getText(R.string.lbl_apiService));
            notifBuilder.setPriority(Notification.PRIORITY_LOW);

            // Wandle das Notification.Builder Objekt in ein Notification Objekt um.
            Notification notif = notifBuilder.build();

            // Below API 26 this block is skipped and the service stays a plain started service
            // without a notification.
            startForeground(4568, notif);
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();

        AppLogger.warn("HttpServerService.onDestroy: stopping server service.");

        // Threads are stopped by clearing their running flag and interrupting them; the fields are
        // nulled so a later start creates fresh threads.
        if(httpServer != null) {
            httpServer.running.set(false);
            httpServer.interrupt();
            httpServer = null;
        }

        if(httpsServer != null) {
            httpsServer.running.set(false);
            httpsServer.interrupt();
            httpsServer = null;
        }

        // Handlers are shut down after the threads are told to stop, then the map and running flag
        // are reset so the next onStartCommand can register again.
        for(Map.Entry<String, RequestHandler> listener : listeners.entrySet()) {
            AppLogger.warn("HttpServerService.onDestroy: shutdown listener " + listener.getKey() + ".");
            listener.getValue().shutdown();
        }
        listeners.clear();
        running.set(false);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The call only checks that the application context is available; if it throws,
            // nothing is started and running stays false.
            AppContext.instance.getContext();
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "HttpServerService.onStartCommand: exception, no context, cannot proceed!");
            return START_NOT_STICKY;
        }
        if(intent == null) {
            AppLogger.wtfTagged("Speedy", "HttpServerService.onStartCommand: no intent data, cannot proceed!");
            return START_NOT_STICKY;
        }
        // A second start command while running returns here without touching the existing handlers
        // or threads.
        if(!running.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }

        // HTTP defaults to port 8080, while HTTPS defaults to 0 and so stays off unless the caller
        // passes a port.
        int httpPort = intent.getIntExtra("portnumber", 8080);
        int httpsPort = intent.getIntExtra("portnumberHttps", 0);

        BaseBundle intentExtras = intent.getExtras();
        final HashMap<String, RequestHandler> listeners = this.listeners;

        if(intentExtras != null) {
            for(String key : intentExtras.keySet()) {
                // Only extras whose key starts with "/" are handler entries, mapping a path to a
                // class name; the two port extras fail this test and are skipped.
                if(key.startsWith("/")) {
                    String className = intentExtras.getString(key);
                    try {
                        Class<?> clazz = Class.forName(className);
                        // asSubclass rejects classes that don't implement RequestHandler and
                        // getConstructor needs a public no-argument constructor; either failure
                        // lands in the generic catch below and that path is simply not registered.
                        Class<? extends RequestHandler> requestHandlerClass = clazz.asSubclass(RequestHandler.class);
                        RequestHandler handler = requestHandlerClass.getConstructor().newInstance();
                        listeners.put(key, handler);
                        AppLogger.warnTagged("Speedy", "HttpServerService.onStartCommand: Successfully registered listener " + className + " for " + key);
                    } catch(ClassNotFoundException e) {
                        AppLogger.wtfTagged("Speedy", "HttpServerService.onStartCommand: Cannot register listener for " + key + ". Class " + className + " does not exist!");
                    } catch (Exception e) {
                        AppLogger.wtfTagged("Speedy", "HttpServerService.onStartCommand: Cannot register listener for " + key + ". Class " + className + " cannot be instantiated!");
                    }
                }
            }
        }
        // Every handler is started with the application context before any server thread is
        // created, so no thread can pass a request to a handler that has not been started.
        for(Map.Entry<String, RequestHandler> listener : listeners.entrySet()) {
            AppLogger.warnTagged("Speedy", "HttpServerService.onStartCommand: Startup " + listener.getKey() + "...");
            listener.getValue().startup(getApplicationContext());
        }

        if(httpPort > 0) {
            AppLogger.warnTagged("Speedy", "HttpServerService.onStartCommand: Starting HTTP server service...");
            httpServer = new HttpServerThread(listeners, null, null, httpPort, wakeLock);
            httpServer.start();
        }

        if(httpsPort > 0) {
            AppLogger.warnTagged("Speedy", "HttpServerService.onStartCommand: Starting HTTPS server service...");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The raw resource is copied fully into memory; read returns -1 at end of stream,
            // which ends the loop, and an I/O error aborts the start with an unchecked exception.
            try (InputStream is = getResources().openRawResource(R.raw.brideto)) {
                byte[] buf = new byte[1024];
                int bytesRead;

                while ((bytesRead = is.read(buf)) > 0) {
                    bos.write(buf, 0, bytesRead);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            byte[] certBytes = bos.toByteArray();
            char[] certPassword = "KEYSTORE_PASSWORD".toCharArray();

            // Unlike the HTTP thread, which gets null for both, this one receives the certificate
            // bytes and password along with the same handler map and wake lock.
            httpsServer = new HttpServerThread(listeners, certBytes, certPassword, httpsPort, wakeLock);
            httpsServer.start();
        }

        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
