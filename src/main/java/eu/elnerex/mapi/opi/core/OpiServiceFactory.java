package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;

/**
 * Creates the OPI service that talks to a terminal; the cached variant reuses one service per
 * terminal.
 */
public interface OpiServiceFactory {
    OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory);

    OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory);
}
