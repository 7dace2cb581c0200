/*
 * Writes log messages to the Android log through Log.println, filtered by one minimum priority
 * fixed at construction. Each logging call renders its message with String.format only when its
 * level passes isEnabled, then hands it to the private print, which picks the tag, clamps the
 * level and appends any stack trace. The begin methods return a Record holding already rendered
 * text, which openSpan, endSpan and logEntry print. Instances never change; withPriority and
 * withTag return new loggers sharing settings and destination.
 */
package logcore;

import android.util.Log;

import java.util.Map;

import app.dispatch.ByteList;
import app.log2.LogContext;
import logger.Logger2;
import logging.LogDestination;
import logging.LogRecord2;

/**
 * The logger of the payment app client: messages at or above its priority go to the Android log
 * under its tag. A record begun with beginEntry, beginNamed or beginError is logged when its span
 * ends. The destination is kept for getWriter.
 */
public final class BaseLogger implements Logger2 {

    /** A message, formatted when begun, with its throwable. */
    public static final class Record implements LogRecord2 {
        public final String message;
        public final Throwable throwable;

        public Record(String message, Throwable throwable) {
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public final LogContext settings;
    public final String tag;
    public final int priority;
    public final LogDestination destination;

    public BaseLogger(LogContext settings, String tag, Integer priority, LogDestination destination) {
        this.settings = settings;
        // A null tag becomes the empty string and a null priority Log.INFO, so getName and
        // isEnabled never see null.
        this.tag = tag != null ? tag : "";
        this.priority = priority != null ? priority : Log.INFO;
        this.destination = destination;
    }

    /**
     * Falls back to the unformatted text when String.format throws; e.g. "%d items" with the
     * argument "x" fails and is printed as "%d items". A null message becomes "null".
     */
    private static String render(Object message, Object... args) {
        String text = String.valueOf(message);
        if (args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }

    private Logger2 print(int level, String tag, String message, Throwable throwable) {
        if (isEnabled(level)) {
            // An empty or null tag given by the caller falls back to the logger's own tag.
            String logTag = tag != null && tag.length() > 0 ? tag : this.tag;
            if (throwable != null) {
                // Clamps the level into Log.VERBOSE..Log.ASSERT (2..7); e.g. a level of 10 prints
                // as ASSERT and 0 as VERBOSE.
                Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), logTag, message + '\n' + Log.getStackTraceString(throwable));
            } else {
                Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), logTag, message);
            }
        }
        return this;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void flush() {
    }

    @Override
    public LogContext getSettings() {
        return settings;
    }

    @Override
    public int getLevel() {
        return priority;
    }

    @Override
    public boolean isEnabled(int level) {
        // With the default Log.INFO (4), DEBUG (3) is dropped and WARN (5) printed.
        return level >= priority;
    }

    @Override
    public Logger2 withPriority(Integer priority) {
        return new BaseLogger(settings, tag, priority, destination);
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public Logger2 getLogger() {
        return this;
    }

    @Override
    public Logger2 withTag(String tag) {
        return new BaseLogger(settings, tag, priority, destination);
    }

    @Override
    public Logger2 withContext(Map context) {
        // The context map is not kept; the same logger is returned.
        return this;
    }

    @Override
    public Logger2 withFields(Map fields) {
        return this;
    }

    @Override
    public LogDestination getWriter() {
        return destination;
    }

    @Override
    public void println(String text) {
        // println always uses INFO and the logger's tag, so it is dropped when the priority is
        // above INFO.
        print(Log.INFO, tag, text, null);
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public ByteList getFormatter() {
        return ByteList.instance;
    }

    @Override
    public Logger2 logMessage(int priority, String message, Object... args) {
        // The check before render spares the formatting work when the level is off.
        return isEnabled(priority) ? print(priority, tag, render(message, args), null) : this;
    }

    @Override
    public Logger2 logObject(int priority, Object message, String tag, Object... args) {
        // Unlike logMessage, the tag argument is used, falling back in print when empty.
        return isEnabled(priority) ? print(priority, tag, render(message, args), null) : this;
    }

    @Override
    public Logger2 logAt(int priority, Object message, Object... args) {
        return isEnabled(priority) ? print(priority, tag, render(message, args), null) : this;
    }

    @Override
    public Logger2 logEntry(String tag, int priority, LogRecord2 record, Object... args) {
        // The arguments are not used; the record already holds its rendered text.
        return endSpan(tag, priority, record);
    }

    @Override
    public Logger2 openSpan(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    @Override
    public Logger2 endSpan(String tag, int priority, LogRecord2 record) {
        if (record instanceof Record) {
            // A Record keeps its throwable, printed with the stack trace; any other record is
            // printed as its string value.
            return print(priority, tag, ((Record) record).message, ((Record) record).throwable);
        }
        return print(priority, tag, String.valueOf(record), null);
    }

    @Override
    public Logger2 logThrowable(int priority, Throwable throwable, String message, Object... args) {
        return isEnabled(priority) ? print(priority, tag, render(message, args), throwable) : this;
    }

    @Override
    public Logger2 logException(int priority, Throwable throwable, String message, Object... args) {
        return logThrowable(priority, throwable, message, args);
    }

    @Override
    public Logger2 logError(Throwable throwable, String message, Object... args) {
        // Always at Log.ERROR, so it is dropped only when the priority is set above ERROR.
        return logThrowable(Log.ERROR, throwable, message, args);
    }

    @Override
    public LogRecord2 beginEntry(Object message, Object... args) {
        return new Record(render(message, args), null);
    }

    @Override
    public LogRecord2 beginNamed(String message, Object... args) {
        return new Record(render(message, args), null);
    }

    @Override
    public LogRecord2 beginError(Throwable throwable, Object message, Object... args) {
        return new Record(render(message, args), throwable);
    }
}
