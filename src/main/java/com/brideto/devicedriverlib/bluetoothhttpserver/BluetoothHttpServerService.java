/*
 * A started Android service that, on its first start command, reads a service name and UUID from
 * the intent. It builds a map from URL paths to RequestHandler instances whose class names are
 * held in the intent extras, starts each handler and launches a ServiceWorkerThread given this
 * service. Binding is not supported, because onBind returns null. onDestroy closes the Bluetooth
 * server socket, shuts down every registered handler and clears started, so a later start command
 * sets everything up again. The static lock makes start and destroy run one at a time.
 */
package com.brideto.devicedriverlib.bluetoothhttpserver;

import android.app.Service;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

import app.log.AppLogger;

import app.sync.ServiceWorkerThread;

import http.RequestHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothHttpServerService extends Service {

    /**
     * Static, so a single monitor is shared by every instance of the service.
     */
    public static final Object lock = new Object();

    public String serviceName = "";
    public UUID serviceUuid = null;
    /**
     * Closed and set to null in onDestroy; this class itself does not open it.
     */
    public BluetoothServerSocket serverSocket;
    public boolean started = false;
    /**
     * Raw map from path string to RequestHandler; it stays null until the first successful UUID
     * parse.
     */
    public HashMap handlers;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        AppLogger.debugSpeedy("BluetoothHttpServerService.onDestroy: Stopping server service...");
        super.onDestroy();
        synchronized (lock) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    // Cleared only when close succeeds; after an IOException the reference stays
                    // set.
                    serverSocket = null;
                } catch (IOException e) {
                    AppLogger.errorTagged("Speedy", "BluetoothHttpServerService.onDestroy: Error " + e.getClass().toString() + " " + e.getMessage());
                    e.printStackTrace();
                }
            }
            if(handlers != null) {
                // Handlers are shut down in HashMap iteration order, which carries no ordering
                // guarantee.
                for(Object entry:handlers.entrySet()) {
                    AppLogger.debugSpeedy("BluetoothHttpServerService.onDestroy: Shutdown " + ((Map.Entry)entry).getKey() + "...");
                    ((RequestHandler)((Map.Entry)entry).getValue()).shutdown();
                }
            }
            // Resetting the flag lets the next onStartCommand run the full setup again.
            started = false;
        }
    }


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Android delivers a null intent when it restarts the service after its process was
        // killed; no setup happens in that case.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        synchronized (lock) {
            // Only the first command after creation or destroy does setup; later commands just
            // fall through to the return.
            if (started == false) {
                started = true;
                serviceName = intent.getStringExtra("serviceName");
                try {
                    // A missing extra makes fromString throw NullPointerException and a malformed
                    // one IllegalArgumentException; both are caught. started is already true at
                    // that point, so later commands skip setup until onDestroy resets it.
                    serviceUuid = UUID.fromString(intent.getStringExtra("serviceUUID"));
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: started with invalid service UUID! " + e.getClass().toString() + " " + e.getMessage());
                    return super.onStartCommand(intent, flags, startId);
                }

                AppLogger.debugSpeedy("BluetoothHttpServerService.onStartCommand: Register listener...");
                this.handlers = new HashMap();
                BaseBundle extras = intent.getExtras();
                if(extras != null) {
                    // extras whose key is a path carry the handler class name for that path
                    for (String path : extras.keySet())
                        if(path.startsWith("/")) {
                            // getString yields null when the value is not a string; Class.forName
                            // then throws, and the generic catch below logs it.
                            String requestHandlerClassname = extras.getString(path);
                            try {
                                // Instantiation needs an accessible no-argument constructor. A
                                // failure on one path is logged and skipped, so the other handlers
                                // still register.
                                RequestHandler handler = (RequestHandler) Class.forName(requestHandlerClassname).newInstance();
                                handlers.put(path, handler);

                                AppLogger.debugSpeedy("BluetoothHttpServerService.onStartCommand: Successfully registered listener " + requestHandlerClassname + " for " + path);
                            }
                            catch(ClassNotFoundException e) {
                                AppLogger.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Cannot register listener for " + path + ". Class " + requestHandlerClassname + " does not exist!");
                            }
                            catch(Exception e) {
                                AppLogger.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Cannot register listener for " + path + ". Class " + requestHandlerClassname + " cannot be instantiated!");
                            }
                        }
                }

                if(handlers != null) {
                    // Each handler is started with the application context rather than the
                    // service, so it can outlive this component's own context.
                    for(Object entry:handlers.entrySet()) {
                        AppLogger.debugSpeedy("BluetoothHttpServerService: Startup " + ((Map.Entry)entry).getKey() + "...");
                        ((RequestHandler)((Map.Entry)entry).getValue()).startup(getApplicationContext());
                    }
                }

                AppLogger.debugSpeedy("BluetoothHttpServerService: Starting bluetooth server thread...");

                // The thread is started even when no handler was registered.
                ServiceWorkerThread serverThread = new ServiceWorkerThread(this);
                serverThread.start();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



}
