package eu.elnerex.mapi.opi.core.terminal.client;

/**
 * Client of the terminal's channel 0: connects to the terminal, sends OPI messages and waits for
 * the answers. Connection events go to the delegate.
 */
public interface Channel0Client {

    void connect();

    void delegate(Delegate delegate);

    void disconnect();

    boolean isConnected();

    void send(String message);

    String waitForNextMessage();

    /**
     * Receives the connection events and the messages of the terminal.
     */
    interface Delegate {
        void connected();

        void connectionFailed();

        void connectionLost();

        void received(String message);

        void t2Timeout();
    }
}
