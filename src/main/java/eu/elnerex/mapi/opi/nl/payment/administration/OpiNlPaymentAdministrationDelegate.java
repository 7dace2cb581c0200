package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;

/**
 * The caller's delegate for the administration requests of an OPI NL terminal.
 */
public interface OpiNlPaymentAdministrationDelegate extends PaymentAdministrationDelegate {
}
