package app.connection;

import app.keys.BundleReader;

import app.MessengerConnection;

/**
 * The connection listener of a ClientConnection (kind 0): a lost messenger connection closes the
 * client connection with the failure.
 */
public final class Command2 implements ConnectionListener {
    public final int kind;
    public final Object target;

    public Command2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDisconnected(MessengerConnection connection, Object reply, Throwable failure) {
        switch (kind) {
            default:
                ((ClientConnection) target).close(failure);
                return;
        }
    }

    /** The connection reads the message as it reads a reply; a failure it finds ends the connection. */
    @Override
    public void deliver(MessengerConnection connection, BundleReader message, Throwable failure) {
        ClientConnection target = (ClientConnection) this.target;
        target.updateIdleState(message);
        Exception error = ClientConnection.handleFailure(target, "remote", message, failure instanceof Exception ? (Exception) failure : null);
        if (error != null) {
            connection.handleFailure(error, false);
        }
    }
}
