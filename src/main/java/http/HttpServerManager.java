/*
 * Collects endpoint-to-handler-class registrations in a static map and, in startServer, copies
 * both port numbers and every registration into an Intent for HttpServerService, started as a
 * foreground service on Android O and later.
 */
package http;

import android.content.Intent;
import android.os.Build;

import app.log.AppLogger;

import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.devicedriverlib.httpserver.HttpServerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class HttpServerManager {

    public static final HashMap handlers = new HashMap();
    public static int port = 8080;
    public static int httpsPort = 0;

    /**
     * Normalises the endpoint: "" becomes "/" and "api" becomes "/api"; registering the same
     * endpoint again replaces the earlier class.
     */
    public static void registerHandler(Class requestHandlerClass, String endpoint) {
        if (endpoint.length() == 0) {
            endpoint = "/";
        } else if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }

        handlers.put(endpoint, requestHandlerClass);
    }

    public static void startServer(ApplicationStartActivity activity) {

        // With no handlers registered the service is not started at all.
        if (handlers.size() == 0) {
            AppLogger.warn("Do not start HTTP server, no handler registered!");
            return;
        }

        Intent serviceIntent = new Intent(activity, HttpServerService.class);
        serviceIntent.putExtra("portnumber", port);
        serviceIntent.putExtra("portnumberHttps", httpsPort);

        for (Map.Entry<String, Class> registeredHandler : (Set<Map.Entry>) handlers.entrySet()) {
            // Each extra is keyed by the endpoint path, with the handler's fully qualified class
            // name as its value.
            serviceIntent.putExtra(registeredHandler.getKey(), registeredHandler.getValue().getName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }
    }
}
