package eu.elnerex.mapi.opi.core.terminal.client;

/** Makes {@link Channel0TerminalClientImpl} clients; without a socket factory, the default one. */
public class TerminalClientFactoryImpl implements TerminalClientFactory {

    @Override
    public Channel0Client hostAndPort(String host, int port) {
        return hostAndPort(host, port, new DefaultSocketFactoryImpl());
    }

    @Override
    public Channel0Client hostAndPort(String host, int port, SocketFactory socketFactory) {
        return new Channel0TerminalClientImpl(host, port, socketFactory);
    }
}
