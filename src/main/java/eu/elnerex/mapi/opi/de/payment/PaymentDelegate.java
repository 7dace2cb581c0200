package eu.elnerex.mapi.opi.de.payment;

/**
 * The payment delegate of the OPI-DE protocol.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate {
}
