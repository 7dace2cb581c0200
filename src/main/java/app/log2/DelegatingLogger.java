/*
 * Wraps another Logger2 and forwards every call to it unchanged. The exceptions are withPriority
 * and withTag (through tagged), which wrap the logger the delegate returns in a new
 * DelegatingLogger so the chain stays wrapped. Callers in this package reach the inner logger
 * through the public delegate field to check isEnabled, begin records and read the tag.
 * LoggerProvider checks getSettings to decide whether a cached wrapper can still be used.
 */
package app.log2;

import app.dispatch.ByteList;

import logging.LogDestination;
import logging.LogRecord2;
import logger.Logger2;

import java.util.Map;

public final class DelegatingLogger implements Logger2 {
    /**
     * Every call goes to this logger. It is never replaced, so a logger with another tag or
     * priority comes from a new wrapper rather than from changing this one.
     */
    public final Logger2 delegate;

    public DelegatingLogger(Logger2 logger) {
        delegate = logger;
    }

    @Override
    public final void dispose() {
        this.delegate.dispose();
    }

    @Override
    public final void flush() {
        this.delegate.flush();
    }

    @Override
    public final LogContext getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final int getLevel() {
        return this.delegate.getLevel();
    }

    @Override
    public final boolean isEnabled(int value) {
        return this.delegate.isEnabled(value);
    }

    @Override
    public final DelegatingLogger withPriority(Integer priority) {
        Logger2 logger3 = this.delegate.withPriority(priority);
        return new DelegatingLogger(logger3);
    }

    @Override
    public final String getName() {
        return this.delegate.getName();
    }

    @Override
    public final Logger2 getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final Logger2 withTag(String tag) {
        return this.tagged(tag);
    }

    @Override
    public final Logger2 withContext(Map current) {
        // Unlike withTag and withPriority, the delegate's result is returned as is, without a
        // wrapper.
        return this.delegate.withContext(current);
    }

    @Override
    public final Logger2 withFields(Map current) {
        return this.delegate.withFields(current);
    }

    @Override
    public final LogDestination getWriter() {
        return this.delegate.getWriter();
    }

    @Override
    public final void println(String text) {
        this.delegate.println(text);
    }

    @Override
    public final String getTag() {
        return this.delegate.getTag();
    }

    @Override
    public final ByteList getFormatter() {
        return this.delegate.getFormatter();
    }

    @Override
    public final Logger2 logMessage(int priority, String message, Object... args) {
        // The logging calls return whatever the delegate returns, which need not be this wrapper.
        return this.delegate.logMessage(priority, message, args);
    }

    @Override
    public final Logger2 logObject(int priority, Object obj, String tag, Object... args) {
        return this.delegate.logObject(priority, obj, tag, args);
    }

    @Override
    public final Logger2 logAt(int priority, Object name, Object... args) {
        return this.delegate.logAt(priority, name, args);
    }

    @Override
    public final Logger2 logEntry(String representer, int priority, LogRecord2 thrown, Object... args) {
        return this.delegate.logEntry(representer, priority, thrown, args);
    }

    @Override
    public final Logger2 openSpan(String text, int priority, LogRecord2 logging) {
        return this.delegate.openSpan(text, priority, logging);
    }

    @Override
    public final Logger2 endSpan(String text, int priority, LogRecord2 logging) {
        return this.delegate.endSpan(text, priority, logging);
    }

    @Override
    public final Logger2 logThrowable(int priority, Throwable throwable, String message, Object... args) {
        return this.delegate.logThrowable(priority, throwable, message, args);
    }

    @Override
    public final Logger2 logException(int priority, Throwable throwable, String message, Object... args) {
        return this.delegate.logException(priority, throwable, message, args);
    }

    @Override
    public final Logger2 logError(Throwable throwable, String message, Object... args) {
        return this.delegate.logError(throwable, message, args);
    }

    @Override
    public final LogRecord2 beginEntry(Object reference, Object... value) {
        // LogOffloader calls beginEntry on the delegate directly and then passes the record to
        // endSpan here, so both steps reach the same inner logger.
        return this.delegate.beginEntry(reference, value);
    }

    @Override
    public final LogRecord2 beginNamed(String version, Object... args) {
        return this.delegate.beginNamed(version, args);
    }

    @Override
    public final LogRecord2 beginError(Throwable throwable, Object reference, Object... value) {
        return this.delegate.beginError(throwable, reference, value);
    }

    public final DelegatingLogger tagged(String suffix) {
        // The delegate builds the tagged logger; the wrapper adds nothing but its type.
        Logger2 tabged = this.delegate.withTag(suffix);
        Logger2 logger3 = tabged;

        return new DelegatingLogger(logger3);
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }
}
