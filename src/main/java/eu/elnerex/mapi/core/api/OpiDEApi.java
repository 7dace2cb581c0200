/*
 * Declares optional terminal operations (card reads, password checks, maintenance calls, menu
 * access, administration and command requests) as default methods. Each default throws
 * UnsupportedOperationException through TerminalApi.unsupported(). An implementation overrides
 * only the operations its terminal supports, and any call it does not override fails at once
 * rather than doing nothing. Every method is void and takes the target ExternalTerminal plus a
 * delegate argument.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public interface OpiDEApi {

	default void callTMS(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String maintenanceDescription) {
		TerminalApi.unsupported();
	}

	default void cardRead(ExternalTerminal terminal, CardReadDelegate delegate, CardReadRequest request) {
		TerminalApi.unsupported();
	}

	default void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void checkPassword(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void elmeVersionInfo(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	@Deprecated
	default void factoryReset(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void initialisation(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void oamServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	/**
	 * Takes a Payment and a PaymentDelegate rather than a TerminalDelegate, unlike most operations
	 * here.
	 */
	default void paymentAfterCardRead(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
		TerminalApi.unsupported();
	}

	@Deprecated
	default void reconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void resetToFactorySettings(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	default void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate delegate, String menuItem) {
		TerminalApi.unsupported();
	}

	default void startServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	/**
	 * TerminalApi declares a default with this exact signature, so a class implementing both
	 * interfaces must override startup itself or it will not compile.
	 */
	default void startup(ExternalTerminal terminal, TerminalDelegate delegate) {
		TerminalApi.unsupported();
	}

	/**
	 * Shares its name with TerminalApi.terminalAdministrationOperation but takes a
	 * TerminalAdministrationOperationType instead of a request object, so the two are distinct
	 * overloads in a class implementing both.
	 */
	default void terminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate delegate,
			TerminalAdministrationOperationType type) {
		TerminalApi.unsupported();
	}

	default void terminalCommand(ExternalTerminal terminal, TerminalDelegate delegate, TerminalCommandRequest request,
			Agent agent) {
		TerminalApi.unsupported();
	}

	default void terminalOperation(ExternalTerminal terminal, TerminalDelegate delegate, TerminalOperationType type) {
		TerminalApi.unsupported();
	}

}
