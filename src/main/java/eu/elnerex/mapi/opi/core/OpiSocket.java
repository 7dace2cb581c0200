package eu.elnerex.mapi.opi.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * One socket channel to an OPI terminal.
 */
public interface OpiSocket extends Closeable {
    void connect() throws IOException;

    boolean isConnected();

    void startListeningForMessages();

    void write(byte[] data) throws IOException;

    void close();
}
