package logging;

import java.util.Map;

import app.log2.LogContext;
import logoutput.LogTarget;

/**
 * Something that adds named attributes to the log records written about it.
 */
public interface AttributeProvider {

    Map describe(LogContext context, LogTarget target);
}
