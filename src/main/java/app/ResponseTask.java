/*
 * Sends one request over a MessengerConnection and, on success, hands a ConnectionAttempt to
 * Executor2.schedule and records the pending reply per binder and version in the controller's
 * connection table. On failure the callback is told at once and null is returned; otherwise the
 * caller gets the VersionBound produced by sendMessage.
 */
package app;

import android.os.IBinder;
import android.os.Messenger;

import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import util.pair.Pair;
import base.Result2;
import app.connection.ReplyCallback;
import app.connection.ResultCallback;
import control.AppController;
import app.data.FixedTimedValue;
import executor.Executor2;
import functions.Callable;
import futures.Future2;
import messages.Request;
import support.types.BaseTask;

public final class ResponseTask extends BaseTask implements Callable {
    public final long timeout;
    public final Messenger messenger;
    public final MessengerConnection bridge;
    public final ReplyCallback callback;
    public final Request request;

    public ResponseTask(MessengerConnection bridge, Request request, Messenger msgr, long timeout, ReplyCallback callback) {
        super();
        this.bridge = bridge;
        this.request = request;
        this.messenger = msgr;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public final Object call() {
        Request request = this.request;
        DeliveryOptions options = request.delivery;
        // Falls back to a fixed label when the request has no delivery options or no group.
        String opName = options != null && options.group != null ? options.group:
                "__f18a4a4725b7c4d5b923743834964ce4__";
        String message = "__4fe730382f7779dec69ddb8eebb38e93__ " + opName + " < " + timeout;
        MessengerConnection bridge = this.bridge;
        // A non-null first element selects the success path; otherwise the second element goes to
        // onFailure.
        Pair pair = bridge.sendMessage(request, this.messenger, message);
        VersionBound result = (VersionBound) pair.first;
        RequestException err = (RequestException) pair.second;
        ReplyCallback callback = this.callback;
        if(result != null) {
            AppController appController = bridge.bindingTracker;
            VersionBound version = request.bound;
            String key = request.key();
            MessengerConnection connection = (MessengerConnection)appController.connection;
            // Joins the request timestamp and version, e.g. timestamp 42 and version v give
            // "?42:v".
            String taskName = "?" + request.timestamp + ":" + version;
            Messenger messenger = this.messenger;
            ConnectionAttempt attempt = new ConnectionAttempt(appController, messenger, version, callback, request, this.timeout);
            long timeout = this.timeout;
            // Uses the handler and logger of the controller's connection, which need not be this
            // bridge.
            Future2 future = Executor2.schedule(connection.getHandler(), timeout, connection.logger, taskName, attempt, 8);
            // Maps a messenger's binder to a per-version map; as a WeakHashMap it drops entries
            // whose binder is no longer strongly reachable.
            WeakHashMap connections = (WeakHashMap)appController.connections;
            if(messenger != null) {
                IBinder binder = messenger.getBinder();
                ConcurrentHashMap map = (ConcurrentHashMap)connections.get(binder);
                if(map == null) {
                    map = new ConcurrentHashMap();
                    connections.put(binder, map);
                }
                // Without a future, merge inserts the pending entry or, if the version is already
                // present, lets ResultCallback.apply decide the stored value; with a future, put
                // replaces any entry so that future is tracked.
                if(future == null) {
                    Result2 pending = new Result2(callback, null, key);
                    map.merge(version, new FixedTimedValue(System.currentTimeMillis(), pending), new ResultCallback(callback, key, 1)::apply);
                } else {
                    Result2 completed = new Result2(callback, future, key);
                    map.put(version, new FixedTimedValue(System.currentTimeMillis(), completed));
                }
            }
        } else {
            callback.onFailure(bridge, null, err);
            result = null;
        }

        return result;
    }
}
