package eu.elnerex.mapi.opi.nl.payment;

/**
 * The payment delegate of the OPI-NL protocol.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate {
}
