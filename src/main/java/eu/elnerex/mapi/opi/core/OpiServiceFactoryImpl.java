/*
 * Creates an OpiService for an external terminal by asking a terminal client factory for a client
 * at the terminal's IP address and port. forTerminal builds a new client and service on every
 * call. forTerminalCached keeps one service per terminal in a static map that every factory
 * instance shares.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactoryImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpiServiceFactoryImpl implements OpiServiceFactory {

    private static final Map<ExternalTerminal, OpiService> instances = new ConcurrentHashMap<>();

    private final TerminalClientFactory terminalClientFactory;

    public OpiServiceFactoryImpl() {
        this.terminalClientFactory = new TerminalClientFactoryImpl();
    }

    public OpiServiceFactoryImpl(TerminalClientFactory terminalClientFactory) {
        this.terminalClientFactory = terminalClientFactory;
    }

    @Override
    public OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory) {
        Channel0Client channel0Client = terminalClientFactory.hostAndPort(terminal.ipAddress(), terminal.port(), socketFactory);
        return new OpiService(channel0Client);
    }

    @Override
    public OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory) {
        // The first request for a terminal creates and stores a service. Later requests with an
        // equal terminal key return the stored service, and the socket factory passed on those
        // calls is not used.
        if (instances.containsKey(terminal)) {
            return instances.get(terminal);
        } else {
            OpiService opiService = this.forTerminal(terminal, socketFactory);
            instances.put(terminal, opiService);
            return opiService;
        }
    }
}
