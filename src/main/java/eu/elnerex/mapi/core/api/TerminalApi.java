/*
 * Declares the general terminal operations (aborts, activation, closings, status, ticket
 * retrieval, payment recovery and card detection) as default methods that throw, so an
 * implementation overrides just the ones its terminal handles. The static unsupported() helper is
 * the single throwing point, and OpiDEApi calls it as well, so both interfaces give the same
 * exception type and message. Every operation is void and takes the ExternalTerminal it acts on
 * plus a delegate argument.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public interface TerminalApi {
	
	/**
	 * Always throws UnsupportedOperationException, using the description of MAPIError.UNSUPPORTED
	 * as the message. It never returns normally, so callers need no code after it.
	 */
	static void unsupported() {
		throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
	}

    /**
     * The silent flag matters only to overrides; the default ignores it along with the other
     * arguments and throws.
     */
    default void abort(boolean silent, ExternalTerminal terminal, TerminalDelegate delegate) {
		unsupported();
    }

    default void abortOnNewConnection(boolean silent, ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void activateTerminal(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void cardCircuits(ExternalTerminal terminal, TerminalDelegate delegate) {
	    unsupported();
    }

    default void cardDetection(ExternalTerminal terminal, CardDetectionRequest cardDetectionRequest, TerminalDelegate delegate) {
        unsupported();
    }

    default void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request, TerminalDelegate delegate) {
        unsupported();
    }

    default void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void periodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    /**
     * Unlike its neighbours, this one takes a TokenDelegate, the delegate type that TokenApi uses.
     */
    default void readMifareUID(ExternalTerminal terminal, TokenDelegate delegate) {
        unsupported();
    }

    default void recoverPayment(ExternalTerminal terminal, String paymentId, TerminalDelegate delegate) {
        unsupported();
    }

    default void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    @Deprecated
    default void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    @Deprecated
    default void showDisplay(ExternalTerminal terminal, DisplayRequest request, TerminalDelegate delegate) {
        unsupported();
    }

    /**
     * OpiDEApi has a default with this exact signature, so a class implementing both interfaces
     * must override startup to resolve the clash.
     */
    default void startup(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void status(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void terminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest request, TerminalDelegate delegate) {
        unsupported();
    }

    default void ticketReprintPeriodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

    default void transactionOverview(ExternalTerminal terminal, TerminalDelegate delegate) {
        unsupported();
    }

}
