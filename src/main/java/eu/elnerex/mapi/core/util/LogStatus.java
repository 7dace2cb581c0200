package eu.elnerex.mapi.core.util;

/**
 * The stage of a logged transaction or terminal action.
 */
public enum LogStatus {
    INITIATED,
    COMPLETED
}
