/*
 * Sends each payment, abort, advice and reservation call to the NL or the DE payment service
 * singleton, chosen by the terminal's type. It never does any payment work itself. Because it
 * overrides the five-argument payment, the interface's forwarding overloads also reach the right
 * market service when called on this class. Abort calls that carry no terminal always go to the NL
 * service.
 */
package eu.elnerex.mapi.opi.api.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.api.payment.request.PreAuthorisationRequest;
import eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

/**
 * A "general" implementation of {@link OpiPaymentApi} that
 * requires an {@link ExternalTerminal} to differ between
 * a terminal type.
 */
@Deprecated
public class PaymentService implements OpiPaymentApi {

    /**
     * Maps a terminal type to its market service. For example, UNATTENDED_OPI_DE selects the DE
     * singleton, while ATTENDED or any other type not listed throws UnsupportedOperationException.
     * A null type makes the switch throw NullPointerException.
     */
    private OpiPaymentApi instance(ExternalTerminal.TerminalType terminalType) {
        return switch (terminalType) {
            case ATTENDED_OPI_NL, UNATTENDED_OPI_NL -> eu.elnerex.mapi.opi.nl.payment.PaymentService.instance();
            case ATTENDED_OPI_DE, UNATTENDED_OPI_DE -> eu.elnerex.mapi.opi.de.payment.PaymentService.instance();
            default -> throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
        };
    }

    @Override
    public void abort(final ExternalTerminal terminal, final PaymentAdministrationDelegate abortDelegate) {
        // The delegate must actually be an OpiNlPaymentAdministrationDelegate, or the cast throws
        // ClassCastException. The chosen service receives the abort without the terminal.
        instance(terminal.terminalType()).abort((OpiNlPaymentAdministrationDelegate) abortDelegate);
    }

    @Override
    public void abortOnNewConnection(final ExternalTerminal terminal, final PaymentAdministrationDelegate abortDelegate) {
        instance(terminal.terminalType()).abortOnNewConnection(terminal, abortDelegate);
    }

    @Override
    public void financialAdvice(final ExternalTerminal terminal, final FinancialAdviceRequest request, final TokenServiceDelegate tokenServiceCallDelegate) {
        instance(terminal.terminalType()).financialAdvice(terminal, request, tokenServiceCallDelegate);
    }

    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate paymentDelegate) {
        // Generic ATTENDED and UNATTENDED terminals are rejected before dispatch. Any other type
        // that is neither NL nor DE is rejected inside instance().
        if (ExternalTerminal.TerminalType.ATTENDED.equals(terminal.terminalType()) || ExternalTerminal.TerminalType.UNATTENDED.equals(terminal.terminalType()))
            throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
        else
            instance(terminal.terminalType()).payment(terminal, payment, paymentDelegate);
    }

    @Override
    public void preAuthorisation(final ExternalTerminal terminal, final PreAuthorisationRequest preAuthorisationCommandRequest,
                                 final TokenServiceDelegate tokenServiceCallDelegate) {
        instance(terminal.terminalType()).preAuthorisation(terminal, preAuthorisationCommandRequest, tokenServiceCallDelegate);
    }

    @Override
    public void reservation(final ExternalTerminal terminal, final eu.elnerex.mapi.core.payment.Payment paymentCommandRequest, final PaymentDelegate paymentDelegate) {
        // The core Payment and the response delegate pass through unchanged. Only the terminal
        // type decides the target.
        instance(terminal.terminalType()).reservation(terminal, paymentCommandRequest, paymentDelegate);
    }

    @Override
    public void abort(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate abortDelegate) {
        // Unlike the abort above, this overload passes the terminal on to the chosen service.
        instance(terminal.terminalType()).abort(terminal, abortDelegate);
    }

    @Override
    public void abort(final OpiNlPaymentAdministrationDelegate abortDelegate) {
        // With no terminal to inspect, ATTENDED_OPI_NL is used as a fixed type, so the NL service
        // always handles this abort.
        instance(ExternalTerminal.TerminalType.ATTENDED_OPI_NL).abort(abortDelegate);
    }

    @Override
    public void abort(final PaymentAdministrationDelegate abortDelegate) {
        // Goes to the NL service the same way, whatever kind of terminal the delegate belongs to.
        instance(ExternalTerminal.TerminalType.ATTENDED_OPI_NL).abort(abortDelegate);
    }

    @Override
    public void payment(final ExternalTerminal terminal, final eu.elnerex.mapi.core.payment.Payment payment, final CardCircuit overrideCardCircuit, final eu.elnerex.mapi.opi.de.payment.PaymentDelegate paymentDelegate, SocketMode socketMode) {
        // The card circuit override, which may be null, and the socket mode reach the market
        // service exactly as given.
        instance(terminal.terminalType()).payment(terminal, payment, overrideCardCircuit, paymentDelegate, socketMode);
    }

    @Override
    public void payment(final ExternalTerminal terminal, final eu.elnerex.mapi.core.payment.Payment payment, final eu.elnerex.mapi.opi.nl.payment.PaymentDelegate paymentDelegate) {
        instance(terminal.terminalType()).payment(terminal, payment, paymentDelegate);
    }
}
