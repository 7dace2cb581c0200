/*
 * Schedules keep-alive pings for one client connection on the host's handler. restart cancels any
 * pending ping and schedules a new one after an interval chosen from the connection's server
 * state, unless that state gives no interval or a quarantine is active. dispose cancels the ping
 * and marks the pinger stopped, which isExpired reports. The task and the pending ping are changed
 * under a lock object built from the connection name.
 */
package app.connection;

import androidx.lifecycle.k0_2;
import app.MessengerConnection;
import app.data.SimpleName;
import app.tls.AbstractConverter;
import app.dispatch.Disposable;
import app.dispatch.QuarantineState;
import errors.UnmatchedCaseError;
import executor.Executor2;
import futures.Future2;
import text.util.StringUtils;

public final class Pinger implements Disposable {
    public final MessengerConnection host;
    public final ClientConnection connection;
    public boolean stopped;
    public Future2 scheduledTask;
    public Ping pendingPing;
    public final SimpleName lock;

    public Pinger(ClientConnection clientConnection, MessengerConnection messengerConnection) {
        this.connection = clientConnection;
        this.host = messengerConnection;
        this.lock = new SimpleName(clientConnection.name);
    }

    /**
     * The previous task is cancelled first, so restarting does not leave the old ping posted
     * alongside the new one.
     */
    public final void restart() {
        synchronized (this.lock) {
            Future2 future2 = this.scheduledTask;
            if (future2 != null) {
                this.host.getHandler().removeCallbacks(future2);
            }
            Long l = this.computeInterval();
            if (l != null) {
                boolean notQuarantined = QuarantineState.getQuarantinedUntil() == null;
                if (notQuarantined) {
                    this.schedule(0, l);
                }
            }
        }
    }

    /**
     * Posts the ping after the delay, with a tag built from the id. If posting returns null, the
     * pinger disposes itself rather than keeping a task that was never scheduled.
     */
    public final void schedule(int id, long delay) {
        // The ping starts from the most recent of the last send and last receive times.
        Ping ping = new Ping(this, id,
                this.connection.requestManager.lastSendTime < this.connection.requestManager.lastReceiveTime ? this.connection.requestManager.lastReceiveTime : this.connection.requestManager.lastSendTime,
                this.connection.owner.sessionId);

        String tag = StringUtils.wrap(id, "P", "=>");
        Future2 future2 = Executor2.postDelayed(this.host.getHandler(), delay, this.host.logger, tag, new k0_2(7, ping), 8);
        if (future2 != null) {
            this.scheduledTask = future2;
            this.pendingPing = ping;
        } else {
            this.dispose();
        }
    }

    /**
     * Maps the server state to the delay before the next ping. The first state gives null, so
     * restart schedules nothing; later states give increasing delays, and an unmatched ordinal
     * throws.
     */
    public final Long computeInterval() {
        switch (this.connection.serverState.ordinal()) {
            case 0:
                return null;
            case 1:
                return 540000L;
            case 2:
                return 3540000L;
            case 3:
                return 10740000L;
            case 4:
                return 25140000L;
            default:
                throw new UnmatchedCaseError();
        }
    }

    @Override
    public final boolean isExpired() {
        return this.stopped;
    }

    @Override
    public final void dispose() {
        // Runs under the same lock as restart, so the scheduled task and the pending ping are
        // cleared together.
        synchronized (this.lock) {
            this.stopped = true;
            Future2 future2 = this.scheduledTask;
            if (future2 != null) {
                this.host.getHandler().removeCallbacks(future2);
                this.scheduledTask = null;
            }
            this.pendingPing = null;
        }
    }

    @Override
    public final String toString() {
        Object config = this.connection.owner.sessionId;
        Long interval = this.computeInterval();
        return AbstractConverter.describeObject(this, "Pinger", new Object[]{config, interval, 20000L, this.pendingPing, 4}, false);
    }
}
