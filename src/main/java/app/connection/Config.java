package app.connection;

import android.os.PersistableBundle;

import app.PersistableState;
import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;
import app.bundle.AbortResponseHandler;
import app.keys.ProfileRegistry;
import app.payment.ResultException;
import base.LifecycleState;
import functions.Mapper;
import app.keys.BundleKeys;
import messages.Request;
import util.pair.Pair;
import app.log2.DelegatingLogger;
import tuples.Triplet;

/**
 * What a dispatcher sends its requests with: the dispatcher, its logger, the client's connector
 * and the marshaller, which builds the outgoing request (as support, converter and session) and
 * turns failed replies into requests.
 */
public final class Config {

    public final AbstractDispatcher dispatcher;

    public final DelegatingLogger logger;

    public final ClientConnector connector;

    /** The connector, read for its current connection. */
    public final ClientConnector connections;

    public final PingSession session;

    public final PingSession failureHandler;

    public final PingSupport support;

    public final ErrorConverter converter;

    /** The support, converter and session parts, in the order a PingRequestBuilder takes them. */
    public final Triplet invokerParts;

    public final Config legacy;

    /** The connector, told when a reply asks for a retry (the binding is then dropped). */
    public final ClientConnector notifier;

    public Config(AbstractDispatcher dispatcher, PingSession marshaller) {
        this.dispatcher = dispatcher;
        this.logger = dispatcher.logger;
        this.connector = (ClientConnector) dispatcher.client.getSession().connectorLazy.getValue();
        this.connections = this.connector;
        this.session = marshaller;
        this.failureHandler = marshaller;
        this.support = marshaller;
        this.converter = marshaller;
        this.invokerParts = new Triplet(marshaller, marshaller, marshaller);
        this.legacy = this;
        this.notifier = this.connector;
    }

    /** Whether the connector holds a live session; callers read it under these three names. */
    public final boolean isEnabled() {
        return this.connector.isConnected();
    }

    public final boolean isVerbose() {
        return isEnabled();
    }

    public final boolean isRetryEnabled() {
        return isEnabled();
    }

    /**
     * Asks the payment app to abort the request: once a connection is ready, the request's message
     * goes out again with the abort record as its error, and AbortResponseHandler (kind 2) hears
     * whether the app acknowledged it and finishes the request. Returns whether the connector took
     * the attempt.
     */
    public final boolean prepare(JobRequest request, ActionResult result) {
        AbortResponseHandler handler = new AbortResponseHandler(2, this, request, result);
        // The handler reads its error as a ResultException; any other failure reaches it as none.
        Mapper reply = (value, error) -> handler.apply(value, error instanceof ResultException ? error : null);
        return this.connector.connect(1, (connection, error) -> {
            ClientConnection conn = (ClientConnection) connection;
            if (error != null || conn == null) {
                return reply.apply(null, error);
            }
            PingRequestBuilder builder = conn.createSession(request.channel.resolveRoute(conn));
            builder.setSession(request);
            builder.error = result;
            conn.sendMessage(builder, null, new ActionRunnable(ProfileRegistry.DATA, reply, true, builder));
            return LifecycleState.DONE;
        });
    }

    /**
     * What a reply carries for the marshaller: its payload bundle and the error record read from
     * its error bundle (null when it has none).
     */
    public static Pair prepare(Config config, ClientConnection connection, PersistableState reply) {
        Request message = (Request) reply;
        PersistableBundle error = message.getBundle(BundleKeys.ERROR);
        ActionResult record = error == null ? null : config.converter.fromBundle(null, error, message.version);
        return new Pair(message.getBundle(BundleKeys.PAYLOAD), record);
    }

    public static Pair unpack(Config config, ClientConnection connection, PersistableState reply) {
        return prepare(config, connection, reply);
    }
}
