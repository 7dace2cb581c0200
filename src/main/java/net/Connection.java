package net;

import java.io.IOException;

/**
 * A multiplexed connection, closed with the error codes for the connection and its streams.
 */
public interface Connection {
    void close(int connectionCode, int streamCode, IOException cause);
}
