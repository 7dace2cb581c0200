package logging;

import app.log2.LogContext;
import app.log3.LogRecord2;

/**
 * Where log lines are written, with its settings. Writers implement either getOptions and log or
 * settings and write: each of the two names of a pair calls the other.
 */
public interface LogDestination {

    default LogSettings getOptions() {
        return settings();
    }

    default LogSettings settings() {
        return getOptions();
    }

    default void log(LogContext context, LogRecord2 record, String message, Throwable throwable, Object... values) {
        write(context, record, message, throwable, values);
    }

    default void write(LogContext context, LogRecord2 record, String message, Throwable throwable, Object... values) {
        log(context, record, message, throwable, values);
    }

    default LogSettings getConfig() {
        return getOptions();
    }

    /** The destination itself. */
    default LogDestination get() {
        return this;
    }
}
