/*
 * Declares token-related terminal operations as default methods that throw
 * UnsupportedOperationException through a local unsupported() helper. That helper mirrors
 * TerminalApi.unsupported() and takes its message from the same source.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TokenRequest;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public interface TokenApi {
	
	static void unsupported() {
		throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
	}

    /**
     * abort and abortOnNewConnection repeat TerminalApi's signatures but take a TokenDelegate, so
     * in a class implementing both they are overloads, not clashes.
     */
    default void abort(boolean silent, ExternalTerminal terminal, TokenDelegate delegate) {
        unsupported();
    }

    default void abortOnNewConnection(boolean silent, ExternalTerminal terminal, TokenDelegate delegate) {
        unsupported();
    }

    @Deprecated
    default void token(ExternalTerminal terminal, TokenRequest tokenRequest, TokenDelegate delegate) {
        unsupported();
    }

    default void validateCard(ExternalTerminal terminal, TokenDelegate delegate) {
        unsupported();
    }

    @Deprecated
    default void token(ExternalTerminal terminal, TokenPurpose tokenPurpose, TokenDelegate delegate) {
        unsupported();
    }

}
