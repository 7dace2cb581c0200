package eu.elnerex.mapi.opi.terminalDiscovery;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.List;

/**
 * Finds the terminals of one OPI dialect on the local network, or checks given ones. Each dialect
 * names its ports and terminal type and asks a found terminal for its status.
 */
public interface TerminalDiscoveryService {

    void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate, boolean localhostOnly);

    void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate delegate);

    void abortTerminalDiscovery();

    int getPort();

    int getCompatibilityPort();

    ExternalTerminal.TerminalType getTerminalType();

    /** Asks the terminal for its status and reports it as found or failed. */
    void terminalStatus(ExternalTerminal terminal);
}
