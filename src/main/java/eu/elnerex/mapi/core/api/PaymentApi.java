/*
 * Each operation takes the target ExternalTerminal plus a delegate that receives the outcome:
 * TerminalDelegate for abort and flexo, TokenDelegate for financial advice and pre-authorisation,
 * PaymentDelegate for payment and reservation. Every default body ends in unsupported(), which
 * throws at once, so nothing reaches a delegate unless an implementation overrides the method.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The payment flows of a protocol. Like TerminalApi, every method defaults to unsupported(), so a
 * protocol overrides only what it supports; calling anything else throws.
 */
public interface PaymentApi {

    /**
     * Always throws, with the description of MAPIError.UNSUPPORTED as message, so every missing
     * operation fails with the same text; as a static interface method it is called through the
     * interface name, not an instance.
     */
    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

    default void abort(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void abortOnNewConnection(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    /**
     * Results of financial advice and pre-authorisation come back through a TokenDelegate, so they
     * arrive as token results rather than payment results.
     */
    default void financialAdvice(ExternalTerminal terminal, FinancialAdviceRequest request, TokenDelegate delegate) {
        unsupported();
    }

    default void flexo(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    /**
     * Takes a built Payment; an override should expect optional fields of it to be null.
     */
    default void payment(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        unsupported();
    }

    default void preAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest request, TokenDelegate delegate) {
        unsupported();
    }

    /**
     * Shares the Payment and PaymentDelegate types with payment(), so one delegate implementation
     * can serve both flows.
     */
    default void reservation(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        unsupported();
    }
}
