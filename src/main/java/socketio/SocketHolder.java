package socketio;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

/**
 * Holds the socket that a reader or writer works on; closing it closes the socket, which also ends
 * any read or write that hangs on it.
 */
public final class SocketHolder {
    public final Socket socket;

    public SocketHolder(Socket socket) {
        this.socket = socket;
    }

    /** Closes the socket, logging (not throwing) a failure. */
    public void close() {
        try {
            socket.close();
        } catch (IOException | AssertionError e) {
            SocketLog.logger.log(Level.WARNING, "Failed to close socket " + socket, e);
        }
    }
}
