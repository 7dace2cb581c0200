/*
 * Base for printers that write messages to one LogDestination. Its volatile counters are raised by
 * subclasses after each successful print and reported by toString methods.
 */
package app.log3;

import logging.LogDestination;
import app.log2.LogContext;

public abstract class Printer2 {
    public volatile long printedLength;
    public volatile long printCount;
    public final LogDestination target;

    public Printer2(final LogDestination target) {
        this.target = target;
    }

    public abstract void print(
            final LogContext context,
            final LogRecord2 logFilter,
            final String message,
            final Throwable throwable,
            Object... params);

    public abstract void close();
}
