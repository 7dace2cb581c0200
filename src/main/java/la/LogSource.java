package la;

import app.log2.LogContext;
import app.log3.LogRecord2;

import java.util.Map;

/**
 * Describes itself for a log record as named values.
 */
public interface LogSource {
    Map describe(LogContext context, LogRecord2 record);
}
