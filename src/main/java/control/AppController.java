package control;

import android.os.IBinder;
import android.os.Messenger;

import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.MessengerConnection;
import app.VersionBound;
import app.data.FixedTimedValue;
import app.ProtocolVersion;

/**
 * Part of the payment app client: either the tracker of a messenger connection's pending replies,
 * or (built from two protocol versions) the message ids a request definition uses with old and
 * new sessions.
 *
 * As a tracker it keeps, per remote binder (held weakly), the pending entry of each version bound
 * a reply is expected for. ResponseTask puts the entries; register takes one out when its time
 * is up, lookupTimedValue when its reply arrives.
 */
public final class AppController {

    public final MessengerConnection owner;
    public final MessengerConnection connection;
    public final WeakHashMap<IBinder, ConcurrentHashMap<VersionBound, FixedTimedValue>> connections;
    public final WeakHashMap<IBinder, ConcurrentHashMap<VersionBound, FixedTimedValue>> requests;
    public final WeakHashMap<IBinder, ConcurrentHashMap<VersionBound, FixedTimedValue>> bindings;

    public final ProtocolVersion modernProtocol;
    public final ProtocolVersion legacyProtocol;

    public AppController(MessengerConnection owner) {
        this.owner = owner;
        this.connection = owner;
        this.connections = new WeakHashMap<>();
        // Pending replies are one table, seen under all three names.
        this.requests = this.connections;
        this.bindings = this.connections;
        this.modernProtocol = null;
        this.legacyProtocol = null;
    }

    public AppController(ProtocolVersion modernProtocol, ProtocolVersion legacyProtocol) {
        this.owner = null;
        this.connection = null;
        this.connections = null;
        this.requests = null;
        this.bindings = null;
        this.modernProtocol = modernProtocol;
        this.legacyProtocol = legacyProtocol;
    }

    /** Whether an entry was still pending when it was taken out. */
    public static final class Registration {
        public final boolean accepted;

        public Registration(boolean accepted) {
            this.accepted = accepted;
        }

        public boolean isAccepted() {
            return accepted;
        }
    }

    /** Takes the pending entry of messenger and bound out; accepted when there was one. */
    public synchronized Registration register(Messenger messenger, VersionBound bound) {
        return new Registration(take(messenger, bound) != null);
    }

    /**
     * Takes the pending entry of replyTo and bound out. Without one the result holds no value and
     * the current time.
     */
    public synchronized FixedTimedValue lookupTimedValue(Messenger replyTo, VersionBound bound) {
        FixedTimedValue entry = take(replyTo, bound);
        return entry != null ? entry : new FixedTimedValue(System.currentTimeMillis(), null);
    }

    private FixedTimedValue take(Messenger messenger, VersionBound bound) {
        if (messenger == null || connections == null) {
            return null;
        }
        ConcurrentHashMap<VersionBound, FixedTimedValue> map = connections.get(messenger.getBinder());
        return map != null ? map.remove(bound) : null;
    }
}
