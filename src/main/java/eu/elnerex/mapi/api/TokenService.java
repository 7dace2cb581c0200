/*
 * Routes token operations to the NL token backend, the only supported family: NL terminals of
 * either kind map to it, and any other type throws UnsupportedOperationException. Each method
 * validates the workstation id before the lookup and forwards its arguments unchanged. A
 * validation failure becomes an Error with the exception's code on the delegate.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TokenRequest;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.nl.token.OpiNlTokenService;

public class TokenService implements TokenApi {

	private TokenApi instance(ExternalTerminal.TerminalType terminalType) {
		ElkLogger.instance().initDefaultUncaughtExceptionHandler();
		// A null type makes the switch throw NullPointerException, which the callers' catch blocks
		// do not handle.
		switch (terminalType) {
			case UNATTENDED_OPI_NL:
			case ATTENDED_OPI_NL:
				return OpiNlTokenService.instance();
			default:
				throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
		}
	}

	@Override
	public void abort(boolean synced, ExternalTerminal terminal, TokenDelegate delegate) {
		// Order matters: validating first means an invalid workstation id is reported on the
		// delegate even for a DE terminal, while a valid id with a DE terminal throws to the
		// caller, because only ValidationException is caught.
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).abort(synced, terminal, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	@Override
	public void abortOnNewConnection(boolean mapiAbortOnNewConnection, ExternalTerminal terminal, TokenDelegate delegate) {
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).abortOnNewConnection(mapiAbortOnNewConnection, terminal, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	@Override
	public void token(ExternalTerminal terminal, TokenRequest tokenRequest, TokenDelegate delegate) {
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).token(terminal, tokenRequest, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	@Override
	public void validateCard(ExternalTerminal terminal, TokenDelegate delegate) {
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).validateCard(terminal, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

	/**
	 * Overload taking a TokenPurpose instead of a full TokenRequest, with the same validation and
	 * routing as the other token method.
	 */
	@Override
	public void token(ExternalTerminal terminal, TokenPurpose purpose, TokenDelegate delegate) {
		try {
			Workstation.validateWorkstationId(terminal);
			instance(terminal.terminalType()).token(terminal, purpose, delegate);
		} catch (ValidationException e) {
			delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
		}
	}

}
