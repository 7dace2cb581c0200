package eu.elnerex.mapi.core.payment;

/**
 * How the terminal hands out its receipts, sent by name in the private data of a request. No
 * code of the project names a value; a request without one leaves the terminal's setting.
 */
public enum ReceiptMode {
}
