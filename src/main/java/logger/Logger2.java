/*
 * Declares a leveled, tagged logger whose log methods return a Logger2 so calls can chain, plus
 * many default methods that only forward to the abstract ones. The defaults fall into groups:
 * level queries go to isEnabled or getLevel, tag-style getters go to getTag, message logging goes
 * to logMessage, logThrowable or logError, record printing goes to endSpan or logObject, and
 * record building goes to beginEntry or beginError. An implementer supplies only the abstract
 * methods, and every default inherits their behaviour, so changing an abstract method's contract
 * changes all of its aliases at once.
 */
package logger;

import app.dispatch.ByteList;
import app.log2.LogContext;

import logging.LogDestination;
import logging.LogRecord2;

import java.util.Map;

/**
 * A leveled, tagged logger. The log methods return the logger for chaining; the begin methods
 * format an event that is printed later with openSpan, endSpan or logEntry.
 */
public interface Logger2 {
    void dispose();

    void flush();

    LogContext getSettings();

    int getLevel();

    boolean isEnabled(int level);

    Logger2 withPriority(Integer priority);

    String getName();

    Logger2 getLogger();

    Logger2 withTag(String tag);

    Logger2 withContext(Map context);

    Logger2 withFields(Map fields);

    LogDestination getWriter();

    void println(String text);

    String getTag();

    ByteList getFormatter();

    /**
     * Of the abstract log methods, only logMessage, logThrowable, logError, logObject, endSpan,
     * beginEntry and beginError are targets of the defaults below. logAt, logEntry, openSpan,
     * logException and beginNamed have no default alias, so callers reach them only under these
     * names.
     */
    Logger2 logMessage(int priority, String message, Object... args);

    Logger2 logObject(int priority, Object message, String tag, Object... args);

    Logger2 logAt(int priority, Object message, Object... args);

    Logger2 logEntry(String tag, int priority, LogRecord2 record, Object... args);

    Logger2 openSpan(String tag, int priority, LogRecord2 record);

    Logger2 endSpan(String tag, int priority, LogRecord2 record);

    Logger2 logThrowable(int priority, Throwable throwable, String message, Object... args);

    Logger2 logException(int priority, Throwable throwable, String message, Object... args);

    Logger2 logError(Throwable throwable, String message, Object... args);

    LogRecord2 beginEntry(Object message, Object... args);

    LogRecord2 beginNamed(String message, Object... args);

    LogRecord2 beginError(Throwable throwable, Object message, Object... args);
    // The same calls under the other names that callers use.

    default boolean isLoggable(int level) {
        // The level check has no logic of its own: the answer is whatever isEnabled gives for the
        // same level, just as currentLevel is whatever getLevel gives.
        return isEnabled(level);
    }

    default int currentLevel() {
        return getLevel();
    }

    /**
     * tag, currentContext, getSink, getSource, target and nextSequence all return getTag's value
     * unchanged, so each yields the same string and none does more than that one call.
     */
    default String tag() {
        return getTag();
    }

    default String currentContext() {
        return getTag();
    }

    default String getSink() {
        return getTag();
    }

    default String getSource() {
        return getTag();
    }

    default String target() {
        return getTag();
    }

    default String nextSequence() {
        return getTag();
    }

    /**
     * Both log(int, String, ...) and logFormatted pass the varargs array straight through to
     * logMessage, so the arguments are not wrapped a second time.
     */
    default Logger2 log(int priority, String message, Object... args) {
        return logMessage(priority, message, args);
    }

    default Logger2 logFormatted(int priority, String message, Object... args) {
        return logMessage(priority, message, args);
    }

    /**
     * This overload is chosen over log(int, String, Object...) when the second argument is a
     * Throwable, and it forwards to logThrowable.
     */
    default Logger2 log(int priority, Throwable throwable, String message, Object... args) {
        return logThrowable(priority, throwable, message, args);
    }

    default Logger2 logWithThrowable(int priority, Throwable throwable, String message, Object... args) {
        return logThrowable(priority, throwable, message, args);
    }

    /**
     * logWithException forwards to logThrowable, not to the abstract logException, so an
     * implementation's logException is not reached through this name.
     */
    default Logger2 logWithException(int priority, Throwable throwable, String message, Object... args) {
        return logThrowable(priority, throwable, message, args);
    }

    /**
     * error takes no priority, so whatever level is used comes from the implementation of
     * logError.
     */
    default Logger2 error(Throwable throwable, String message, Object... args) {
        return logError(throwable, message, args);
    }

    /**
     * Every (tag, priority, record) alias here ends in endSpan, none goes through openSpan or
     * logEntry, and so the record is always passed with no extra arguments.
     */
    default Logger2 log(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    default Logger2 emit(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    default Logger2 write(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    default Logger2 publish(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    default Logger2 sendRecord(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    default Logger2 writeEntry(String tag, int priority, LogRecord2 record) {
        return endSpan(tag, priority, record);
    }

    /**
     * This group reorders the parameters to (priority, record, tag) and calls logObject with the
     * record as the message object and, since no varargs are passed, an empty argument array.
     */
    default Logger2 emitFallback(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 emitWithSource(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 writeObject(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 writeDeferred(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 enqueue(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 publishWith(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 failRecord(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 post(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    default Logger2 dispatch(int priority, LogRecord2 record, String tag) {
        return logObject(priority, record, tag);
    }

    /**
     * Unlike the log overloads above, this one returns the LogRecord2 that beginEntry builds, not
     * a Logger2; a String first argument picks it over log(int, String, ...).
     */
    default LogRecord2 log(String message, Object... args) {
        return beginEntry(message, args);
    }

    default LogRecord2 createRecord(Object message, Object... args) {
        return beginEntry(message, args);
    }

    default LogRecord2 format(Object message, Object... args) {
        return beginEntry(message, args);
    }

    default LogRecord2 newRecord(Object message, Object... args) {
        return beginEntry(message, args);
    }

    default LogRecord2 entry(Object message, Object... args) {
        return beginEntry(message, args);
    }

    /**
     * When the first argument is a Throwable and a message follows, the Throwable-first
     * createRecord and format overloads win as more specific. A call with only a throwable, such
     * as createRecord(ex), matches just the (Object, Object...) form and goes to beginEntry.
     */
    default LogRecord2 createRecord(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 format(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    /**
     * createErrorRecord through errorEntry differ only in name: each hands the throwable, the
     * message and the arguments unchanged to beginError.
     */
    default LogRecord2 createErrorRecord(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 createTimedRecord(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 formatError(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 formatWithError(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 recordError(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }

    default LogRecord2 errorEntry(Throwable throwable, Object message, Object... args) {
        return beginError(throwable, message, args);
    }
}
