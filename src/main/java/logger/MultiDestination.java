package logger;

import app.log2.LogContext;
import app.log3.LogRecord2;

import logging.LogDestination;
import logging.LogSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Writes each record to several destinations. A logger iterates it to give each member its own
 * level filter; its own settings are those of the first member.
 */
public final class MultiDestination implements LogDestination, Iterable<LogDestination> {
    private final List<LogDestination> destinations;

    public MultiDestination(LogDestination... destinations) {
        this.destinations = Collections.unmodifiableList(Arrays.asList(destinations));
    }

    @Override
    public LogSettings getOptions() {
        return destinations.get(0).getOptions();
    }

    @Override
    public void log(LogContext context, LogRecord2 record, String message, Throwable throwable, Object... values) {
        for (LogDestination destination : destinations) {
            destination.log(context, record, message, throwable, Arrays.copyOf(values, values.length));
        }
    }

    @Override
    public Iterator<LogDestination> iterator() {
        return destinations.iterator();
    }

    @Override
    public String toString() {
        return "MultiDestination" + destinations;
    }
}
