package app.connection;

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
}
