package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * Receives the outcome of an OPI administration flow (abort, repeat of the last result).
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
