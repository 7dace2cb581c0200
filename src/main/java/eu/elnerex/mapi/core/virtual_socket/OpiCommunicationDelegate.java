package eu.elnerex.mapi.core.virtual_socket;

/**
 * The link of one service to a terminal connection: it writes messages to the terminal and
 * registers callbacks for the messages that arrive.
 */
public interface OpiCommunicationDelegate {

    /**
     * Receives each message that arrives from the terminal.
     */
    interface MessageCallback {
        void message(byte[] message);
    }

    void newMessage(MessageCallback messageCallback);

    void write(byte[] data);
}
