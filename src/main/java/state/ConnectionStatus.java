package state;

import app.service.ConnectionEvent;

/**
 * Why a service connection is in its state.
 */
public final class ConnectionStatus {
    public final ConnectionEvent reason;

    public ConnectionStatus(ConnectionEvent reason) {
        this.reason = reason;
    }
}
