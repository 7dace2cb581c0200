package filelog;

import java.util.LinkedHashMap;

import app.log2.LogContext;
import app.log3.LogRecord2;

/**
 * A log call waiting for the file log writer: the record with its message and exception, the
 * call's arguments and the named values written after the message.
 */
public final class PendingEntry {
    public final LogContext context;
    public final LogRecord2 record;
    public final String message;
    public final Throwable throwable;
    public final Object[] args;
    public final LinkedHashMap values;

    public PendingEntry(LogContext context, LogRecord2 record, String message, Throwable throwable, Object[] args,
            LinkedHashMap values) {
        this.context = context;
        this.record = record;
        this.message = message;
        this.throwable = throwable;
        this.args = args;
        this.values = values;
    }
}
