package app.connection;

import android.os.Handler;

import app.dispatch.RequestValidator;

/**
 * The connection callback of a new request under the name the transaction runner uses; it does
 * what ConnectionCallback does.
 */
public final class ConnectionRequest extends ConnectionCallback {

    public ConnectionRequest(ReplyCallback callback, Config session, RequestValidator requestInfo, boolean retryable, Handler handler) {
        super(callback, session, requestInfo, retryable, handler);
    }
}
