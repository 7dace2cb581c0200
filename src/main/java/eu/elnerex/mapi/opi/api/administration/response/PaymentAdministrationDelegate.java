package eu.elnerex.mapi.opi.api.administration.response;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * Receives the outcome of an administration flow of the public OPI API.
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
