package logger;

import logging.LogDestination;

/**
 * What a logger is built from: where it writes, its tag and its level.
 */
public final class LoggerConfig {
    public final LogDestination destination;
    public final String tag;
    public final int priority;

    public LoggerConfig(LogDestination destination, String tag, int priority) {
        this.destination = destination;
        this.tag = tag;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "LoggerConfig[" + tag + ", " + priority + ", " + destination + "]";
    }
}
