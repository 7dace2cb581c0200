package logging;

import java.util.Map;

import app.log2.LogContext;
import app.log3.LogRecord2;

/**
 * Something that adds named attributes to the log records written about it.
 */
public interface AttributeProvider {

    Map describe(LogContext context, LogRecord2 target);
}
