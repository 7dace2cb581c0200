package state;

import app.connection.ClientConnector;
import binding.BinderState;
import util.pair.Pair;

/**
 * The state of a client connector's service connection: the connector and its binder state.
 */
public final class ConnectionState {
    public final ClientConnector connector;
    public final BinderState binder;

    public ConnectionState(ClientConnector connector, BinderState binder) {
        this.connector = connector;
        this.binder = binder;
    }

    /**
     * The failure for a key as (message, exception): an exception key gives its message and
     * itself, any other key its text and no exception. With withText, a missing message is the
     * exception's class name.
     */
    public Pair resolve(Object key, Boolean withText) {
        if (key instanceof Exception) {
            Exception failure = (Exception) key;
            String message = failure.getMessage();
            if (message == null && Boolean.TRUE.equals(withText)) {
                message = failure.getClass().getName();
            }
            return new Pair(message, failure);
        }
        return new Pair(String.valueOf(key), null);
    }
}
