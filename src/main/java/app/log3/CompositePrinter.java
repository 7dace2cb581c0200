/*
 * Fans one log call out to several destinations. The constructor walks the members of an iterable
 * destination and pairs each member with a level filter and its own printer. print forwards a
 * record only to the printers whose filter accepts the record's level, and close closes every
 * child. This printer never writes anything itself, so its own counters stay at zero.
 */
package app.log3;

import app.ui.helpers.AppUtils;
import logging.LevelFilter;
import logging.LogDestination;
import logging.LogSettings;
import app.log2.LogContext;
import java.util.ArrayList;
import java.util.Arrays;
import util.pair.Pair;

public final class CompositePrinter extends Printer2 {

  public final ArrayList<Pair> printers;

  public CompositePrinter(final LogDestination local) {
    super(local);
    final ArrayList<Pair> tempList = new ArrayList<>();
    // The destination is iterated as a raw Iterable, so every member must be a LogDestination or
    // the loop throws ClassCastException.
    for (final LogDestination member : (Iterable<LogDestination>) (Iterable) local) {
      final LevelFilter filter = AppUtils.createAmountValue(member.settings());
      final LogSettings settings = member.settings();
      final Integer printerLength = settings.maxLength();
      // A length cap or line splitting selects LimitedPrinter. With splitting alone it gets
      // Integer.MAX_VALUE, so lines are split at newlines but never cut into chunks.
      final Printer2 printer = (printerLength != null) || settings.splitLines() ?
              new LimitedPrinter(member, (printerLength == null) ? Integer.MAX_VALUE : printerLength) :
              new SimplePrinter(member);
      tempList.add(new Pair(filter, printer));
    }
    this.printers = tempList;
  }

  @Override
  public void print(
      final LogContext  context,
      final LogRecord2  logFilter,
      final String      message,
      final Throwable   throwable,
            Object ...  params
  ) {
    for (final Pair printer : this.printers) {
      final LevelFilter filter = (LevelFilter) printer.first;
      final Printer2 delegate = (Printer2) printer.second;
      // The record's level is an Integer and is unboxed here.
      final int level = logFilter.level;
      // Each accepting child gets its own copy of params, so no child sees changes another makes.
      if (filter.accepts(level))
        delegate.print(context, logFilter, message, throwable, Arrays.copyOf(params, params.length));
    }
  }

  @Override
  public void close() {
    for (final Pair printer : this.printers)
      ((Printer2) printer.second).close();
  }

  @Override
  public String toString() {
    return "CompositePrinter" + this.printers;
  }
}
