package app.connection;

import logger.Logger2;

/**
 * The callback of one ClientConnection: it knows its connection and logs through the logger of
 * the connection's client.
 */
public final class ConfirmCallback {

    public final ClientConnection connection;

    public final Logger2 logger;

    public ConfirmCallback(ClientConnection connection) {
        this.connection = connection;
        this.logger = connection.owner.sessionFactory.delegate;
    }
}
