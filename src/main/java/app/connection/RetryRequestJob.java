package app.connection;

import android.os.Handler;

import app.MessengerConnection;
import app.ProtocolVersion;
import app.dispatch.RequestValidator;
import base.LifecycleState;
import logging.LogRecord2;
import logger.Logger2;

/**
 * The delayed retry that RemoteDisconnectHandler schedules after a remote disconnect: it asks the
 * connector for a fresh connection and sends the request again through a ConnectionCallback marked
 * retryable, so a second disconnect is replied instead of retried.
 */
public final class RetryRequestJob implements jb.a_2 {

    public final MessengerConnection connection;

    public final Config session;

    public final RequestValidator requestInfo;

    public final Handler handler;

    public final ReplyCallback callback;

    public final ProtocolVersion route;

    /** The connection type handed to ClientConnector.connect is 1; kind is kept as given. */
    public final int kind;

    public RetryRequestJob(MessengerConnection connection, Config session, RequestValidator requestInfo, Handler handler, ReplyCallback callback, ProtocolVersion route, int kind) {
        this.connection = connection;
        this.session = session;
        this.requestInfo = requestInfo;
        this.handler = handler;
        this.callback = callback;
        this.route = route;
        this.kind = kind;
    }

    @Override
    public final Object c() {
        Logger2 logger = this.connection.logger;
        if (logger != null && logger.isLoggable(4)) {
            LogRecord2 record = logger.createRecord("Retrying after remote disconnect: (%s, %s) -> %s", this.route, "no code", this.requestInfo);
            if (record != null) {
                logger.publish(logger.getSink(), 4, record);
            }
        }
        this.session.connector.connect(1, new ConnectionCallback(this.callback, this.session, this.requestInfo, true, this.handler));
        return LifecycleState.DONE;
    }
}
