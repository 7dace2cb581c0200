package messages;

import android.os.Message;
import android.os.Messenger;

import app.PersistableState;
import app.connection.ConnectionConfig;

/**
 * The side of a connection that builds the Android messages sent to the payment service: it holds
 * the connection's configuration and turns a request state into a Message whose replies go to the
 * given messenger.
 */
public abstract class MessageFactory {

    public final ConnectionConfig config;

    protected MessageFactory(ConnectionConfig config) {
        this.config = config;
    }

    public abstract Message createMessage(PersistableState state, Messenger replyTo);
}
