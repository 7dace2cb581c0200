package messages;

import android.os.Message;
import android.os.Messenger;

import app.PersistableState;
import android.os.PersistableBundle;

import app.DeliveryOptions;
import app.ProtocolVersion;
import app.VersionNumber;
import app.connection.ConnectionConfig;
import app.keys.HashedKey;
import logger.Logger2;

import java.util.Map;

/**
 * The side of a connection that builds the Android messages sent to the payment service: it holds
 * the connection's configuration and turns a request state into a Message whose replies go to the
 * given messenger.
 */
public abstract class MessageFactory {

    public final ConnectionConfig config;

    public final Logger2 logger;

    public final RequestFactory requestFactory;

    protected MessageFactory(ConnectionConfig config, RequestFactory requestFactory) {
        this.config = config;
        this.logger = config.logger;
        this.requestFactory = requestFactory;
    }

    /** The status bits of a message (see RequestFactory). */
    public final int computeFlags(VersionNumber version, Map<HashedKey, PersistableBundle> bundles, int flags) {
        return requestFactory.computeFlags(version, bundles, flags);
    }

    public final DeliveryOptions deliveryFor(ProtocolVersion protocol) {
        return requestFactory.deliveryFor(protocol);
    }

    public abstract Message createMessage(PersistableState state, Messenger replyTo);
}
