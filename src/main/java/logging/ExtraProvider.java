package logging;

import java.util.Map;

import app.log2.LogContext;
import app.log3.LogRecord2;

/**
 * Adds extra fields to a log entry, e.g. the state of the object that logs.
 */
public interface ExtraProvider {

    /** The fields to add (null or empty for none). */
    Map provide(LogContext logContext, LogRecord2 logRecord);
}
