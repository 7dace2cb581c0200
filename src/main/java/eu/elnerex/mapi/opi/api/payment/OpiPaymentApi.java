/*
 * Declares the legacy payment operations, most of which default to throwing
 * UnsupportedOperationException through unsupported(), so an implementation overrides only what it
 * handles. Beyond what PaymentApi may require, it adds two abstract methods: payment with a
 * request Payment, and abortOnNewConnection. Three payment overloads fill in a missing card
 * circuit with null and a missing socket mode with SocketMode.SINGLE, then call the five-argument
 * payment. That five-argument payment also throws by default, so those overloads do real work only
 * once an implementation overrides it.
 */
package eu.elnerex.mapi.opi.api.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.opi.api.payment.request.PreAuthorisationRequest;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.opi.nl.payment.PaymentDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

/**
 * This describes the default payment API
 */
@Deprecated
public interface OpiPaymentApi extends PaymentApi {

    /**
     * Shared by every throwing default, so each unsupported call fails with the same
     * MAPIError.UNSUPPORTED description. Being a static interface method, an implementing class
     * cannot call it by its simple name.
     */
    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

    @Deprecated
    default void abort(final ExternalTerminal terminal, final PaymentAdministrationDelegate abortDelegate) {
        unsupported();
    }

    @Deprecated
    default void cardRead(final ExternalTerminal terminal, final CardReadDelegate cardReadDelegate) {
        unsupported();
    }

    @Deprecated
    default void financialAdvice(final ExternalTerminal terminal, final FinancialAdviceRequest request, TokenServiceDelegate tokenServiceCallDelegate) {
        unsupported();
    }

    /** DEPRECATED **/
    @Deprecated
    default void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate paymentDelegate) {
        unsupported();
    }

    @Deprecated
    default void paymentAfterCardRead(final ExternalTerminal terminal, final Payment paymentCommandRequest, eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate) {
        unsupported();
    }

    @Deprecated
    default void preAuthorisation(final ExternalTerminal terminal, final PreAuthorisationRequest preAuthorisationCommandRequest, TokenServiceDelegate tokenServiceCallDelegate) {
        unsupported();
    }

    @Deprecated
    default void reservation(final ExternalTerminal terminal, final Payment paymentCommandRequest, final eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        unsupported();
    }

    /**
     * This abort overload takes no terminal, so an implementation has to pick the target itself.
     */
    @Deprecated
    default void abort(final OpiNlPaymentAdministrationDelegate abortDelegate) {
        unsupported();
    }

    @Deprecated
    default void payment(final ExternalTerminal terminal, final Payment payment, final eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate, final SocketMode socketMode) {
        // A null card circuit means no override is requested, and the caller's socket mode is
        // kept. The call throws unless the five-argument payment is overridden.
        payment(terminal, payment, null, paymentDelegate, socketMode);
    }

    /**
     * An implementation must supply this request-Payment variant, because no default is given.
     */
    @Deprecated
    void payment(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.api.payment.request.Payment payment, final eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate);

    /** DEPRECATED **/

    @Deprecated
    void abortOnNewConnection(ExternalTerminal terminal, PaymentAdministrationDelegate abortDelegate);

    @Deprecated
    default void abort(final PaymentAdministrationDelegate abortDelegate) {
        unsupported();
    }

    @Deprecated
    default void payment(final ExternalTerminal terminal, final Payment payment, final eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate) {
        // With no circuit and no socket mode given, this uses no circuit override and
        // SocketMode.SINGLE.
        payment(terminal, payment, null, paymentDelegate, SocketMode.SINGLE);
    }

    @Deprecated
    default void abort(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate abortDelegate) {
        unsupported();
    }

    @Deprecated
    default void payment(final ExternalTerminal terminal, final Payment payment, CardCircuit overrideCardCircuit, final eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate) {
        // Keeps the caller's circuit override and fixes the socket mode to SocketMode.SINGLE.
        payment(terminal, payment, overrideCardCircuit, paymentDelegate, SocketMode.SINGLE);
    }

    /**
     * This is the common target of the forwarding overloads above. Leaving it unimplemented makes
     * all of them throw as well.
     */
    @Deprecated
    default void payment(final ExternalTerminal terminal, final Payment payment, CardCircuit overrideCardCircuit, final eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate, final SocketMode socketMode) {
        unsupported();
    }
}
