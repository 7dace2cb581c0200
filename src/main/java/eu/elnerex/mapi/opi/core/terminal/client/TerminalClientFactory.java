package eu.elnerex.mapi.opi.core.terminal.client;

/** Makes the channel 0 client that talks to the terminal at a host and port. */
public interface TerminalClientFactory {

    Channel0Client hostAndPort(String host, int port);

    Channel0Client hostAndPort(String host, int port, SocketFactory socketFactory);
}
