/*
 * Declares the logging operations a logger of app.log3 supplies, and bridges the wider
 * logger.Logger2 interface onto them through default methods that forward each call unchanged.
 * getName and getTag both read tag(), withPriority goes to withLevel, and the span pair maps
 * openSpan to printOnce and endSpan to print. withContext and logException are redeclared
 * abstract, with their results narrowed to this interface.
 */
package logapi;

import app.dispatch.ByteList;
import app.log2.LogContext;

import logging.LogDestination;
import logging.LogRecord2;

import java.util.Map;

/**
 * The logger API under the names that app.log3.Logger2 implements. Each method of logger.Logger2
 * is answered by its counterpart here.
 */
public interface Logger2 extends logger.Logger2 {
    /**
     * Redeclared with this interface as its result, so chained calls keep the methods declared
     * here.
     */
    @Override
    Logger2 withContext(Map context);

    Logger2 logValue(int level, Object message, Object[] args);

    Logger2 log(int level, String message, Object[] args);

    /**
     * The throwable form of log; logThrowable forwards here with its arguments unchanged.
     */
    Logger2 log(int priority, Throwable throwable, String message, Object[] args);

    @Override
    Logger2 logException(int priority, Throwable throwable, String message, Object... args);

    Logger2 logTagged(int level, Object message, String tag, Object[] args);

    Logger2 print(String tag, int level, LogRecord2 record);

    /**
     * Receives logEntry; the tag, level, record and arguments pass through as given.
     */
    Logger2 logEventOnce(String tag, int level, LogRecord2 record, Object[] args);

    Logger2 errorOnce(Throwable throwable, String message, Object[] args);

    /**
     * Target of openSpan, while print is the target of endSpan.
     */
    Logger2 printOnce(String tag, int level, LogRecord2 record);

    Logger2 withSubTag(String tag);

    LogDestination destination();

    /**
     * Target of withPriority; a null level is passed on as it is.
     */
    Logger2 withLevel(Integer level);

    ByteList levelNames();

    LogRecord2 event(Object message, Object... args);

    LogRecord2 eventOnce(String message, Object... args);

    LogRecord2 createEvent(Throwable throwable, Object message, Object... args);

    String tag();

    int level();

    boolean isLoggable(int level);

    LogContext context();

    Logger2 asLogger();

    /** Records are printed as they come; there is nothing to flush. */
    @Override
    default void flush() {
    }

    /**
     * Settings come from context(), so an implementation has one place to supply them.
     */
    @Override
    default LogContext getSettings() {
        return context();
    }

    @Override
    default int getLevel() {
        return level();
    }

    @Override
    default boolean isEnabled(int level) {
        return isLoggable(level);
    }

    @Override
    default logger.Logger2 withPriority(Integer priority) {
        return withLevel(priority);
    }

    /**
     * getName and getTag both answer tag(), so the two never differ.
     */
    @Override
    default String getName() {
        return tag();
    }

    @Override
    default logger.Logger2 getLogger() {
        return asLogger();
    }

    @Override
    default logger.Logger2 withTag(String tag) {
        return withSubTag(tag);
    }

    @Override
    default logger.Logger2 withFields(Map fields) {
        return withContext(fields);
    }

    @Override
    default LogDestination getWriter() {
        return destination();
    }

    @Override
    default String getTag() {
        return tag();
    }

    /**
     * The formatter the wider interface asks for is the levelNames list.
     */
    @Override
    default ByteList getFormatter() {
        return levelNames();
    }

    @Override
    default logger.Logger2 logMessage(int priority, String message, Object... args) {
        return log(priority, message, args);
    }

    @Override
    default logger.Logger2 logObject(int priority, Object message, String tag, Object... args) {
        return logTagged(priority, message, tag, args);
    }

    @Override
    default logger.Logger2 logAt(int priority, Object message, Object... args) {
        return logValue(priority, message, args);
    }

    @Override
    default logger.Logger2 logEntry(String tag, int priority, LogRecord2 record, Object... args) {
        return logEventOnce(tag, priority, record, args);
    }

    @Override
    default logger.Logger2 openSpan(String tag, int priority, LogRecord2 record) {
        return printOnce(tag, priority, record);
    }

    @Override
    default logger.Logger2 endSpan(String tag, int priority, LogRecord2 record) {
        return print(tag, priority, record);
    }

    @Override
    default logger.Logger2 logThrowable(int priority, Throwable throwable, String message, Object... args) {
        return log(priority, throwable, message, args);
    }

    /**
     * logError has no level argument, so the level is left to errorOnce.
     */
    @Override
    default logger.Logger2 logError(Throwable throwable, String message, Object... args) {
        return errorOnce(throwable, message, args);
    }

    /**
     * The three begin methods only create a record without logging it; they map to event,
     * eventOnce and createEvent in that order.
     */
    @Override
    default LogRecord2 beginEntry(Object message, Object... args) {
        return event(message, args);
    }

    @Override
    default LogRecord2 beginNamed(String message, Object... args) {
        return eventOnce(message, args);
    }

    @Override
    default LogRecord2 beginError(Throwable throwable, Object message, Object... args) {
        return createEvent(throwable, message, args);
    }
}
