package eu.elnerex.mapi.core.payment;

/**
 * How the terminal talks back to the cash box: SINGLE uses one socket for requests and the
 * terminal's callbacks (tunnelled), DUAL a second socket for the callbacks.
 */
public enum SocketMode {
    SINGLE,
    DUAL
}
