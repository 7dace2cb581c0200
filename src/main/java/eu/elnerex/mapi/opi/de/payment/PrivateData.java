package eu.elnerex.mapi.opi.de.payment;

/**
 * The PrivateData element of an OPI-DE request: either the full DefaultPrivateData or a raw
 * PrivateDataInnerString.
 */
public interface PrivateData {
}
