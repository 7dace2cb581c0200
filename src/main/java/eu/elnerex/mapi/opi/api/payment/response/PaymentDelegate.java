package eu.elnerex.mapi.opi.api.payment.response;

/**
 * The payment delegate of the public OPI API, handed on to the OPI-NL or OPI-DE flows.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.opi.nl.payment.PaymentDelegate,
        eu.elnerex.mapi.opi.de.payment.PaymentDelegate {
}
