package app.connection;

import app.keys.BundleReader;

import app.MessengerConnection;

/**
 * Told when a messenger connection to the payment service is lost; reply is the last answer, if
 * any, and failure the reason.
 */
public interface ConnectionListener {
    void onDisconnected(MessengerConnection connection, Object reply, Throwable failure);

    /** A message from the service that answers no request of ours. */
    void deliver(MessengerConnection connection, BundleReader message, Throwable failure);
}
