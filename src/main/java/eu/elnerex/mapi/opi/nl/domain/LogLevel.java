package eu.elnerex.mapi.opi.nl.domain;

/**
 * The level of a state machine's log message; TRACE carries the full messages exchanged.
 */
public enum LogLevel {
    TRACE,
    DEBUG
}
