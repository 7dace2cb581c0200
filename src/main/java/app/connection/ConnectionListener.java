package app.connection;

import app.MessengerConnection;

/**
 * Told when a messenger connection to the payment service is lost; reply is the last answer, if
 * any, and failure the reason.
 */
public interface ConnectionListener {
    void onDisconnected(MessengerConnection connection, Object reply, Throwable failure);
}
