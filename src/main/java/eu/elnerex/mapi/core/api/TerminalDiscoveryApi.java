package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.List;

/**
 * Finding terminals on the network and checking that known terminals answer. Like the other APIs,
 * an operation that an implementation does not override throws UnsupportedOperationException.
 */
public interface TerminalDiscoveryApi {

    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

    default void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate) {
        unsupported();
    }

    default void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate, boolean broadcast) {
        unsupported();
    }

    default void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate delegate) {
        unsupported();
    }

    default void abortTerminalDiscovery() {
        unsupported();
    }
}
