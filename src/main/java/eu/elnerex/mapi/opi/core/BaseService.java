/*
 * Shared base for services that need an XML serializer, a socket factory and a way to obtain a
 * terminal client. The one-argument constructor fills the last two with the default
 * implementations. Subclasses read the serializer and the socket factory directly, while the
 * client factory stays private and is reached only through toTerminalClient.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.core.terminal.client.DefaultSocketFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactoryImpl;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;

public abstract class BaseService {

    protected final XmlSerializer serializer;

    protected final SocketFactory socketFactory;

    private final TerminalClientFactory terminalClientFactory;

    public BaseService(XmlSerializer serializer) {
        this(serializer, new DefaultSocketFactoryImpl(), new TerminalClientFactoryImpl());
    }

    /**
     * Starts the runnable on a new thread and returns at once; a name of "sync" becomes "[Thread:
     * sync]".
     */
    public void run(Runnable runnable, String threadName) {
        Thread thread = new Thread(runnable);
        thread.setName("[Thread: " + threadName + "]");
        thread.start();
    }

    /**
     * Asks the injected factory for a client at the terminal's IP address and port.
     */
    public Channel0Client toTerminalClient(ExternalTerminal terminal, XmlSerializer serializer) {
        return this.terminalClientFactory.hostAndPort(terminal.ipAddress(), terminal.port());
    }

    public BaseService(XmlSerializer serializer, SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        this.serializer = serializer;
        this.socketFactory = socketFactory;
        this.terminalClientFactory = terminalClientFactory;
    }
}
