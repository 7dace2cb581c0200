package eu.elnerex.mapi.opi.nl.domain;

/**
 * Whether a result belongs to a payment or to an administration flow.
 */
public enum ResultType {
    PAYMENT,
    ADMINISTRATION
}
