package eu.elnerex.mapi.core.util;

/**
 * What a log request reports on: a payment transaction or any other terminal action.
 */
public enum LogType {
    TRANSACTION,
    TERMINAL_ACTION
}
