package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.List;

/**
 * Receives the terminals that a discovery finds, one by one, and then all of them together, or the
 * error that ended the discovery.
 */
public interface TerminalDiscoveryDelegate {

    void onNextTerminal(ExternalTerminal terminal);

    void onComplete(List<ExternalTerminal> terminals);

    void onError(Error error);
}
