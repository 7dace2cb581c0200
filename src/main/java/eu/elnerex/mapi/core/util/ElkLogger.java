package eu.elnerex.mapi.core.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the payment library's remote (ELK) event logger: it sends nothing anywhere, it
 * writes each event as one JSON line to the Android log. It keeps the abort flags that
 * LogRequest reads when it describes an aborted transaction.
 */
public final class ElkLogger {

    private static final String TAG = "ElkLogger";
    private static final ElkLogger INSTANCE = new ElkLogger();

    /** Set when the terminal aborted on a new connection, reset after one failure was logged. */
    public static volatile boolean abortOnNewConnection;
    /** Set when the merchant aborted, reset after one failure was logged. */
    public static volatile boolean abortByMerchant;

    private volatile String integrator = "";
    private volatile LogEnvironment logEnvironment = LogEnvironment.UNKNOWN;
    private volatile boolean handlerInstalled;

    private ElkLogger() {
    }

    public static ElkLogger instance() {
        return INSTANCE;
    }

    public static void setAbortByMerchant(boolean value) {
        abortByMerchant = value;
    }

    public static void setAbortOnNewConnection(boolean value) {
        abortOnNewConnection = value;
    }

    public static void resetAbort() {
        abortByMerchant = false;
        abortOnNewConnection = false;
    }

    public void setIntegrator(String integrator) {
        this.integrator = integrator;
    }

    public void setLogEnvironment(LogEnvironment logEnvironment) {
        this.logEnvironment = logEnvironment;
    }

    public void log(LogRequest request) {
        // LogRequest.toString() gives the members with a trailing comma and no braces.
        Log.i(TAG, "{\"integrator\": \"" + integrator + "\", \"environment\": \"" + logEnvironment.description()
                + "\", " + request.toString() + "}");
    }

    /** Logs an exception, with the type of the request it happened in (null when unknown). */
    public void logException(Throwable throwable, String requestType) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        log(LogRequest.builder()
                .message(String.valueOf(throwable.getMessage()))
                .exception_request_type(requestType)
                .stackTrace(trace.toString())
                .build());
    }

    /** Logs uncaught exceptions before handing them on to the handler that was in place. */
    public synchronized void initDefaultUncaughtExceptionHandler() {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            logException(throwable, null);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
