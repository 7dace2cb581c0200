/*
 * Runs when a connection attempt ends, taking the connection and the exception as its two
 * arguments. A failed attempt is reported to the reply callback at once; otherwise a ping request
 * is built from the session's legacy parts and sent, with a RemoteDisconnectHandler to handle the
 * answer.
 */
package app.connection;

import android.os.Handler;

import app.ProtocolVersion;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.payment.Location;
import base.LifecycleState;
import functions.Mapper;
import support.types.BaseTask;

/**
 * Runs when the connection for a new request is ready. It asks the service for the request under
 * the validator's route; RemoteDisconnectHandler turns the reply into the JobRequest that the
 * callback receives. Without a connection the callback gets the failure.
 */
public class ConnectionCallback extends BaseTask implements Mapper {

    public final ReplyCallback callback;

    public final Config session;

    public final RequestValidator requestInfo;

    /**
     * Handed on to RemoteDisconnectHandler; RetryRequestJob builds its callback with true.
     */
    public final boolean retryable;

    public final Handler handler;

    public ConnectionCallback(ReplyCallback callback, Config session, RequestValidator requestInfo, boolean retryable, Handler handler) {
        this.callback = callback;
        this.session = session;
        this.requestInfo = requestInfo;
        this.retryable = retryable;
        this.handler = handler;
    }

    @Override
    public final Object apply(Object connection, Object exception) {
        ClientConnection conn = (ClientConnection) connection;
        Exception error = (Exception) exception;
        // Either an exception or a null connection counts as failure; when both occur the
        // exception is reported, otherwise an ActionResult built here with fixed values.
        if (error != null || conn == null) {
            Object failure = error != null ? error
                    : new ActionResult(null, null, 480, Integer.valueOf(96), 0, Location.LOCAL, "no connection", null, 3407);
            callback.reply(null, failure, conn != null ? conn.currentState : null);
            return LifecycleState.DONE;
        }
        RequestValidator requestInfo = this.requestInfo;
        ProtocolVersion route = requestInfo.resolveRoute(conn);
        Config session = this.session;
        // The session's legacy support, converter and session are cast, so they must hold these
        // types or a ClassCastException is thrown.
        PingRequestBuilder builder = new PingRequestBuilder((PingSupport) session.legacy.support, (ErrorConverter) session.legacy.converter,
                (PingSession) session.legacy.session, route, conn.capabilities.negotiatedVersion);
        builder.request = requestInfo;
        // The reply timeout comes from the request's config, not from the connection.
        conn.sendMessage(builder, requestInfo.config.timeoutMillis,
                new RemoteDisconnectHandler(retryable, callback, conn, session, requestInfo, handler, route));
        return LifecycleState.DONE;
    }
}
