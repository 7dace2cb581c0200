/*
 * Routes terminal operations to the payment administration singleton for the terminal's type: the
 * NL, DE or CH backend. Each method looks up the backend by the terminal's type and forwards its
 * arguments unchanged, so results and errors reach the caller's delegate from the backend. A few
 * operations first check the type themselves and throw UnsupportedOperationException for types
 * they refuse. Two also validate the workstation id, turning a validation failure into an error on
 * the delegate instead of an exception.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;

public class TerminalService implements TerminalApi {

	/**
	 * Installs the logger's default uncaught exception handler on every lookup. Example:
	 * UNATTENDED_OPI_DE goes to the DE backend; any type without a case throws
	 * UnsupportedOperationException instead of returning null, so callers never get a missing
	 * backend.
	 */
	private TerminalApi instance(ExternalTerminal.TerminalType terminalType) {
		ElkLogger.instance().initDefaultUncaughtExceptionHandler();
		// A null type makes the switch throw NullPointerException before any case is tried.
		switch (terminalType) {
			case ATTENDED_OPI_NL:
			case UNATTENDED_OPI_NL:
				return PaymentAdministrationService.instance();
			case ATTENDED_OPI_DE:
			case UNATTENDED_OPI_DE:
				return eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService.instance();
			case ATTENDED_OPI_CH:
				return eu.elnerex.mapi.opi.ch.PaymentAdministrationService.instance();
			default:
				throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
	}

	@Override
	public void abort(boolean synced, ExternalTerminal terminal, TerminalDelegate delegate) {
		// As in most methods here, a terminal of an unsupported type makes this throw to the
		// caller rather than report through the delegate.
		instance(terminal.terminalType()).abort(synced, terminal, delegate);
	}

	@Override
	public void abortOnNewConnection(boolean synced, ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).abortOnNewConnection(synced, terminal, delegate);
	}

	@Override
	public void activateTerminal(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).activateTerminal(terminal, delegate);
	}

	@Override
	public void cardCircuits(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).cardCircuits(terminal, delegate);
	}

	@Override
	public void cardDetection(ExternalTerminal terminal, CardDetectionRequest request, TerminalDelegate delegate) {
		instance(terminal.terminalType()).cardDetection(terminal, request, delegate);
	}

	@Override
	public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request, TerminalDelegate delegate) {
		instance(terminal.terminalType()).onlineAgent(terminal, request, delegate);
	}

	@Override
	public void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
		// Only UNATTENDED_OPI_NL passes; for example an ATTENDED_OPI_NL terminal throws here even
		// though the lookup would accept it.
		if (!ExternalTerminal.TerminalType.UNATTENDED_OPI_NL.equals(terminal.terminalType())) {
			throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
		instance(terminal.terminalType()).partialPeriodClosing(terminal, delegate);
	}

	@Override
	public void periodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
		// This is the inverse of the check above: only ATTENDED_OPI_NL is refused here, and other
		// types still depend on the lookup, so an unmapped type throws there.
		if (ExternalTerminal.TerminalType.ATTENDED_OPI_NL.equals(terminal.terminalType())) {
			throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
		instance(terminal.terminalType()).periodClosing(terminal, delegate);
	}

	@Override
	public void readMifareUID(ExternalTerminal terminal, TokenDelegate delegate) {
		// Takes a token delegate but is still routed through the payment administration backend.
		instance(terminal.terminalType()).readMifareUID(terminal, delegate);
	}

	@Override
	public void recoverPayment(ExternalTerminal terminal, String syncId, TerminalDelegate delegate) {
		instance(terminal.terminalType()).recoverPayment(terminal, syncId, delegate);
	}

	@Override
	public void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
		// Validation comes before the lookup, so an invalid workstation id is reported through the
		// delegate even for an unsupported type; an UnsupportedOperationException from the lookup
		// is not caught.
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).repeatLastMessage(terminal, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	@Override
	public void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
		// Same validation-then-forward pattern as repeatLastMessage.
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).reprintLastTicket(terminal, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	@Override
	public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
		// No workstation validation here, unlike the repeat and reprint operations.
		instance(terminal.terminalType()).retrieveLastTicket(terminal, delegate);
	}

	@Override
	public void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).retrieveOpenPreAuthorisations(terminal, delegate);
	}

	@Override
	public void showDisplay(ExternalTerminal terminal, DisplayRequest request, TerminalDelegate delegate) {
		instance(terminal.terminalType()).showDisplay(terminal, request, delegate);
	}

	@Override
	public void startup(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).startup(terminal, delegate);
	}

	@Override
	public void status(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).status(terminal, delegate);
	}

	@Override
	public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest request, TerminalDelegate delegate) {
		// Restricted to UNATTENDED_OPI_NL, like partialPeriodClosing.
		if (!ExternalTerminal.TerminalType.UNATTENDED_OPI_NL.equals(terminal.terminalType())) {
			throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
		instance(terminal.terminalType()).terminalAdministrationOperation(terminal, request, delegate);
	}

	@Override
	public void ticketReprintPeriodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
		// Accepts both DE types; every other type, NL and CH included, throws before any lookup.
		if (!ExternalTerminal.TerminalType.ATTENDED_OPI_DE.equals(terminal.terminalType())
				&& !ExternalTerminal.TerminalType.UNATTENDED_OPI_DE.equals(terminal.terminalType())) {
			throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
		instance(terminal.terminalType()).ticketReprintPeriodClosing(terminal, delegate);
	}

	@Override
	public void transactionOverview(ExternalTerminal terminal, TerminalDelegate delegate) {
		instance(terminal.terminalType()).transactionOverview(terminal, delegate);
	}

}
