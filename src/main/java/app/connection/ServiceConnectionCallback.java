/*
 * Reacts to the outcome of binding a service for a ClientConnector. A gone error goes to the
 * owner's bind with retry and the callback, and any other error goes straight to the callback. A
 * successful binding sends the bundle request; if sendBundleRequest returns null, a "no
 * connection" result is bound instead.
 */
package app.connection;

import android.content.ComponentName;

import app.dispatch.ErrorUtils;
import app.dispatch.ActionResult;
import callbacks.Envelope;
import functions.Mapper;
import base.LifecycleState;
import support.types.BaseTask;

public final class ServiceConnectionCallback extends BaseTask implements Envelope {

    public final ClientConnector owner;
    /**
     * Passed to bind on each path that uses it and to sendBundleRequest as its last argument.
     */
    public final boolean retry;
    public final Mapper callback;

    public ServiceConnectionCallback(ClientConnector owner, boolean retry, Mapper callback) {
        this.owner = owner;
        this.retry = retry;
        this.callback = callback;
    }

    @Override
    public Object handle(Object first, Object second, Object third) {
        ComponentName componentName = (ComponentName) first;
        ClientConnection connection = (ClientConnection) second;
        Exception error = (Exception) third;
        boolean retry = this.retry;
        ClientConnector owner = this.owner;
        Mapper callback = this.callback;
        if (error != null) {
            if (ErrorUtils.isGone(error)) {
                owner.bind(error, retry, callback);
            } else {
                callback.apply(null, error);
            }
        } else if (ClientConnector.sendBundleRequest(connection, owner, callback, false, retry) == null) {
            ActionResult requestRecord = new ActionResult(null, null, 440, null, 0, null, "no connection", null, 3567);
            owner.bind(requestRecord, retry, callback);
        }
        return LifecycleState.INSTANCE;
    }

    // The binding reports its outcome under these names; both are handle.
    public final Object onConnectionResult(Object component, Object connection, Object error) {
        return handle(component, connection, error);
    }

    public final Object onConnected(Object component, Object connection, Object error) {
        return handle(component, connection, error);
    }

    public final Object onFailure(Object component, Object connection, Object error) {
        return handle(component, connection, error);
    }
}
