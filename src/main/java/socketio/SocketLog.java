package socketio;

import java.util.logging.Logger;

/**
 * The logger of the socket streams.
 */
public final class SocketLog {
    public static final Logger logger = Logger.getLogger("socketio");
}
