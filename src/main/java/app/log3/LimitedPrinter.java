/*
 * Writes a message to its destination one line at a time, splitting at newlines and cutting any
 * line longer than maxLength into chunks of that size, each sent as a separate write. Any failure
 * during print is swallowed. close closes the destination when it is Closeable.
 */
package app.log3;

import logging.LogDestination;
import app.log2.LogContext;
import java.io.Closeable;
import text.TextUtils2;

public final class LimitedPrinter extends Printer2 {

  public final int maxLength;

  public LimitedPrinter(final LogDestination target, final int maxLength) {
    super(target);
    this.maxLength = maxLength;
  }

  @Override
  public void print(
      final LogContext  context,
      final LogRecord2  logFilter,
      final String      message,
      final Throwable   throwable,
            Object ...  params
  ) {
    try {
      final int length = message.length();
      int off = 0;
      int end;
      Throwable t = throwable;
      // Each line is written on its own, long lines in chunks of maxLength; only the first write carries the throwable.
      while (off < length) {
        int nlIdx = TextUtils2.indexOf(message, '\n', off, 4);
        if (nlIdx == -1) nlIdx = length;
        // Example: maxLength 4 with "abcdefghij\nxy" writes "abcd", "efgh", "ij", then "xy".
        while (nlIdx - off > this.maxLength) {
          end = off + this.maxLength;
          this.target.write(context, logFilter, message.substring(off, end), t, new Object[]{});
          t = null;
          off = end;
        }
        // A line of exactly maxLength is written whole. An empty line between two newlines is
        // written as an empty string.
        this.target.write(context, logFilter, message.substring(off, nlIdx), t, new Object[]{});
        t = null;
        off = nlIdx + 1;
      }
      // off ends one past the last character unless the message ends with a newline, so the
      // example adds 14 for 13 characters. An empty message writes nothing, not even the
      // throwable, yet still counts as a print.
      printedLength += off;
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
      // A failure while closing leaves as an unchecked throw even when it is a checked exception.
      throw sneakyThrow(e);
    }
  }

  @Override
  public String toString() {
    return (this.maxLength == 0x7FFFFFFF) ?
            "Printer[" + this.target +
                    "; new-lines; printed: " + this.printCount + "/" + this.printedLength + "]" :
            "Printer[" + this.target +
                    "; max-length: " + this.maxLength +
                    "; new-lines; printed: " + this.printCount + "/" + this.printedLength + "]";
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
