package eu.elnerex.mapi.opi.nl.domain;

/**
 * Receives the log messages of a state machine with their level.
 */
public interface Logger {
    void log(LogLevel logLevel, String message);
}
