/*
 * Record of one keep-alive ping: the Pinger that owns it, its sequence, its start time in
 * milliseconds and an optional session id. Tasks call isValid before they act, so a ping that has
 * been replaced is ignored.
 */
package app.connection;

import app.dispatch.QuarantineState;
import app.tls.AbstractConverter;

public final class Ping {

    public final Pinger connection;
    public final int sequence;
    public final long timestamp;
    public final String id;

    public Ping(Pinger connection, int sequence, long timestamp, String id) {
        this.connection = connection;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.id = id;
    }
    
    public static final boolean isValid(Ping p) {
        final Pinger pinger = p.connection;
        final ClientConnection conn = pinger.connection;
        // pendingPing is compared by identity. Once the Pinger stores a newer ping, is stopped, or
        // its connection is closed, this ping counts as stale.
        if (!pinger.stopped && !conn.closed && pinger.pendingPing == p) {
            java.util.Objects.requireNonNull(conn.owner.host);
            // a ping counts only while no quarantine end time is set (see Pinger.restart)
            if (QuarantineState.getQuarantinedUntil() == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        return AbstractConverter.describeObject(this, "Ping", new Object[]{sequence, timestamp, id}, false);
    }
}
