package shared;

import app.log2.DelegatingLogger;

/**
 * Writes the state of each object handed to it, one log line each, at the priority it was made
 * with.
 */
public final class DumpWriter {
    public final int priority;
    public final DelegatingLogger logger;

    public DumpWriter(int priority, DelegatingLogger logger) {
        this.priority = priority;
        this.logger = logger;
    }

    public final DumpWriter add(Object item) {
        logger.logMessage(priority, "%s", item);
        return this;
    }
}
