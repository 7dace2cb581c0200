/*
 * Writes each message to its destination in a single call and counts one print per successful
 * write. close closes the destination when it is Closeable.
 */
package app.log3;

import logging.LogDestination;
import app.log2.LogContext;
import java.io.Closeable;
import java.util.Arrays;

public final class SimplePrinter extends Printer2 {

    public SimplePrinter(final LogDestination target) {
        super(target);
    }

    @Override
    public void print(
            final LogContext context,
            final LogRecord2 logFilter,
            final String message,
            final Throwable throwable,
            Object... params
    ) {
        try {
            // Any failure in write is swallowed, and in that case neither counter moves.
            this.target.write(context, logFilter, message, throwable, Arrays.copyOf(params, params.length));
            // Here printedLength counts writes, whereas LimitedPrinter adds characters.
            printedLength += 1;
            printCount += 1;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void close() {
        try {
            if (target instanceof Closeable) {
                ((Closeable) target).close();
            }
        } catch (Throwable e) {
            // Checked exceptions from close leave unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return "Printer[" + this.target + "; printed: " + this.printCount + "]";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
