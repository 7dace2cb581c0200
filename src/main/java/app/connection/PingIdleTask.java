/*
 * Runs when a ping's idle timer fires and decides the next step for a ping that is still current.
 * A ping whose id is non-null and differs from the owner's session id is only logged. Once the
 * sequence reaches 4, an idle notification is sent. Otherwise a ping request is sent with a
 * handler for its reply, or the Pinger is restarted when there is no session id or requests are
 * pending. Both switch branches run the same steps.
 */
package app.connection;

import java.util.concurrent.TimeUnit;

import app.ProtocolVersion;
import app.bundle.AbortResponseHandler;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.keys.ShortLimits;
import base.LifecycleState;
import support.functions.Action;
import support.types.BaseTask;

public final class PingIdleTask extends BaseTask implements Action {
    /**
     * Only 0 has its own case; any other value takes the default branch, whose steps are
     * identical.
     */
    public final int mode;
    public final Ping ping;
    public final Pinger connection;

    public PingIdleTask(Ping ping, Pinger connection, int mode) {
        this.mode = mode;
        this.ping = ping;
        this.connection = connection;
    }

    @Override
    public final Object run() {
        switch (mode) {
        default:
            Pinger pinger = this.connection;
            ClientConnection conn = pinger.connection;
            Ping current = this.ping;

            String id = current.id;
            String expected;

            if (Ping.isValid(current)) {
                expected = conn.owner.sessionId;
                // A null ping id matches any session; only a non-null id that differs is rejected.
                if (id != null && !id.equals(expected)) {
                    pinger.host.logger.logFormatted(5, "Ignoring ping with different id: %s != %s -> %s", expected, id, current);
                } else {
                    if (current.sequence >= 4) {
                        // Elapsed time is truncated to whole minutes. For example, 150000 ms since
                        // the timestamp gives 2, and the message then reads "connection idle for
                        // 2" followed directly by the session id, if there is one.
                        long minutes = TimeUnit.MINUTES.convert(System.currentTimeMillis() - current.timestamp, TimeUnit.MILLISECONDS);
                        boolean abort = false;

                        conn.sendNotification("connection idle for " + minutes + "" + (expected == null ? "" : expected), 490, 70, abort);
                    } else {
                        // A request is sent only with a known session and an idle connection; in
                        // every other case restart is called instead of probing.
                        if (expected != null && !conn.hasPendingRequests()) {
                            ProtocolVersion version = ShortLimits.PING;
                            HashedKey type = ProfileRegistry.DATA;
                            Long timeout = 5000L;

                            AbortResponseHandler callback = new AbortResponseHandler(1, pinger, current, expected);
                            PingRequestBuilder rb = conn.createSession(version);
                            conn.sendMessage(rb, timeout, new ActionRunnable(type, callback, true, rb));
                        } else {
                            pinger.restart();
                        }
                    }
                }
            }
            break;
        // Mirror of the default branch; a change to either branch must be made in both.
        case 0:
            pinger = this.connection;
            conn = pinger.connection;
            current = this.ping;

            id = current.id;

            if (Ping.isValid(current)) {
                expected = conn.owner.sessionId;
                if (id != null && !id.equals(expected)) {
                    pinger.host.logger.logFormatted(5, "Ignoring ping with different id: %s != %s -> %s", expected, id, current);
                } else {
                    if (current.sequence >= 4) {
                        long minutes = TimeUnit.MINUTES.convert(System.currentTimeMillis() - current.timestamp, TimeUnit.MILLISECONDS);
                        boolean abort = false;

                        conn.sendNotification("connection idle for " + minutes + "" + (expected == null ? "" : expected), 490, 70, abort);
                    } else {
                        if (expected != null && !conn.hasPendingRequests()) {
                            ProtocolVersion version = ShortLimits.PING;
                            HashedKey type = ProfileRegistry.DATA;
                            Long timeout = 5000L;

                            AbortResponseHandler callback = new AbortResponseHandler(1, pinger, current, expected);
                            PingRequestBuilder rb = conn.createSession(version);
                            conn.sendMessage(rb, timeout, new ActionRunnable(type, callback, true, rb));
                        } else {
                            pinger.restart();
                        }
                    }
                }
            }
        }
        // DONE is returned even when the ping was stale and nothing was done.
        return LifecycleState.DONE;
    }
}
