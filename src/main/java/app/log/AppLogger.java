/*
 * Static front end that sends each log call to every registered LogSink. Each helper only fixes a
 * severity code (1, 2, 3 or 4), a tag and an optional throwable, then calls log. The tag is the
 * shared default, the caller's own, or "Speedy". Sinks and the default tag live in thread-safe
 * containers, so they can change while other threads log. The debug, info and trace helpers all
 * pass severity 1, so sinks cannot tell them apart.
 */
package app.log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AppLogger {

    /**
     * Copy-on-write, so log can iterate while sinks are added or removed.
     */
    public static final CopyOnWriteArrayList<LogSink> sinks = new CopyOnWriteArrayList<>();

    /**
     * Read on each call, so changing it affects only later messages from the helpers that take no
     * tag.
     */
    public static final AtomicReference<String> tag = new AtomicReference<>("");

    public static void warn(String message) {
        log(2, tag.get(), message, null);
    }

    public static void warnException(String message, Exception exception) {
        log(2, tag.get(), message, exception);
    }

    public static void warnTagged(String str, String message) {
        log(2, str, message, null);
    }

    public static void warn(String str, String message) {
        warnTagged(str, message);
    }

    public static void wtf(String message) {
        log(4, tag.get(), message, null);
    }

    public static void wtfTagged(String str, String message) {
        log(4, str, message, null);
    }

    public static void wtfException(String message, Throwable throwable) {
        log(4, tag.get(), message, throwable);
    }

    /**
     * The "Speedy" helpers ignore the default tag.
     */
    public static void wtfSpeedy(String message, Throwable throwable) {
        log(4, "Speedy", message, throwable);
    }

    public static void debug(String message) {
        log(1, tag.get(), message, null);
    }

    public static void debugSpeedy(String message) {
        log(1, "Speedy", message, null);
    }

    public static void error(String message) {
        log(3, tag.get(), message, null);
    }

    public static void errorTagged(String str, String message) {
        log(3, str, message, null);
    }

    public static void error(String str, String message) {
        errorTagged(str, message);
    }

    public static void debug(String str, String message) {
        log(1, str, message, null);
    }

    public static void errorException(String message, Throwable throwable) {
        log(3, tag.get(), message, throwable);
    }

    public static void info(String message) {
        log(1, tag.get(), message, null);
    }

    public static void info(String str, String message) {
        log(1, str, message, null);
    }

    public static void infoTagged(String str, String message) {
        log(1, str, message, null);
    }

    public static void logInfo(String message) {
        log(1, tag.get(), message, null);
    }

    public static void logTagged(String str, String message) {
        log(1, str, message, null);
    }

    public static void trace(String message) {
        log(1, tag.get(), message, null);
    }

    public static void warning(String message) {
        log(2, tag.get(), message, null);
    }

    public static void warnWithException(String message, Exception exception) {
        log(2, tag.get(), message, exception);
    }

    public static void reportTagged(String str, String message) {
        log(3, str, message, null);
    }

    public static void logTaggedError(String str, String message) {
        log(3, str, message, null);
    }

    public static void errorSpeedy(String str, String message) {
        log(3, str, message, null);
    }

    public static void logException(String message, Exception exception) {
        log(3, tag.get(), message, exception);
    }

    public static void logError(String message, Exception exception) {
        log(3, tag.get(), message, exception);
    }

    public static void errorWithException(String message, Exception exception) {
        log(3, tag.get(), message, exception);
    }

    /**
     * severe and alert log at severity 4, the same code as wtf.
     */
    public static void severe(String message, Exception exception) {
        log(4, tag.get(), message, exception);
    }

    public static void alert(String message) {
        log(4, tag.get(), message, null);
    }

    /**
     * Every path above ends here. Iteration runs over a snapshot, so a sink added during the loop
     * first receives the next message. Nothing catches here, so a sink that throws keeps the sinks
     * after it from receiving this message.
     */
    public static void log(int severity, String tagToUse, String message, Throwable throwable) {
        // Falls back to Android's log when no sink is registered.
        if (sinks.isEmpty()) {
            sinks.add(new AndroidLogSink());
        }
        for (LogSink sink : sinks) {
            sink.log(severity, tagToUse, message, throwable);
        }
    }
}
