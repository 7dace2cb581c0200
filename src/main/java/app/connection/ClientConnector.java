/*
 * ClientConnector manages one client's link to a service through its ServiceManager and a
 * sessionId, and counts as connected only while both sessionId is set and the manager reports
 * itself available. connect hands a caller the live connection, fails it at once from a quarantine
 * record or pending result, or queues it and starts bind, which resolves a bound value from the
 * manager's cache or a keyed fetch. handleFailure, failWith, reportStatus and setToken tell the
 * peer and the manager, then clear sessionId, so getActiveConnection returns null until sessionId
 * is assigned again. sendBundleRequest packs verbosity and supported versions into a bundle and
 * sends it, with the reply going to a HandshakeCallback.
 */
package app.connection;

import android.os.PersistableBundle;

import androidx.emoji2.text.u_2;

import ua.CapabilityRegistry;

import base.ClientLifecycle;
import util.pair.Pair;

import app.tls.AbstractConverter;

import app.core.TypedHolder;

import app.data.FixedTimedValue;
import app.data.MutableTimedValue;
import app.data.Named;
import app.data.TimedValue;

import app.dispatch.Capabilities;
import app.dispatch.ChainNode;
import app.dispatch.CompositeTask;
import app.dispatch.ErrorUtils;
import app.dispatch.PaymentClient;
import app.dispatch.QuarantineFunction;
import app.dispatch.QuarantineState;
import app.dispatch.ActionResult;

import driver.DriverSession;

import functions.Mapper;

import keys.BundleKeys;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.keys.ShortLimits;

import app.log2.DelegatingLogger;

import app.payment.Environment2;
import app.payment.Location;
import app.payment.ResultException;
import app.payment.Verbosity;


import app.report.CommonHelper;

import app.resolver.ComponentFinder;
import app.resolver.ResolverConfig;

import app.service.ServiceConfig;
import app.service.ServiceManager;
import app.payment.ValidationLevel;

import app.startup2.AppStartup;

import collections.CollectionUtils;
import util.ValueFunction;

import app.VersionBound;
import app.VersionNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public final class ClientConnector implements Named {
    public static final HashMap registry;
    public static final Object lock;
    public static ClientConnector instance;
    public final PaymentClient host;
    public final Config settings;
    public final u_2 bootstrap;
    public final DelegatingLogger sessionFactory;
    public final ServiceManager connectionManager;
    public final LinkedList pendingCallbacks;
    public String sessionId;

    public static final VersionBound sendBundleRequest(ClientConnection connection,
                                                     ClientConnector connector,
                                                     Mapper callback,
                                                     boolean retry,
                                                     boolean forced) {
        PersistableBundle bundle = new PersistableBundle();
        // Verbosity is the host's retry level only for forced requests; any other request sends
        // Verbosity.NONE.
        AbstractConverter.putValue(bundle, ProfileRegistry.verbosityKey,
                forced ? connector.host.config.retryLevel : Verbosity.NONE);

        HashedKey key = BundleKeys.versionsKey;
        // With no connection, no capabilities or no version list, packedArray stays null and a
        // null array is still written under the versions key.
        CapabilityRegistry caps = connection != null ? connection.capabilities : null;
        int[] packedArray = null;
        Iterable versions;
        if (caps != null && (versions = caps.supportedVersions) != null) {
            ArrayList packed = new ArrayList(CollectionUtils.sizeOrDefault(versions));
            // Each version is packed into one int as (major << 16) | minor.
            for (VersionNumber ver : (Iterable<VersionNumber>) versions) {
                // Worked example: version 2.1 packs to (2 << 16) | 1 = 131073; a minor part must
                // stay below 65536 or its bits overlap the major part.
                int packedVal = (ver.majorPart << 16) | ver.minorPart;
                packed.add(packedVal);
            }
            packedArray = new int[packed.size()];
            int idx = 0;
            for (Object o : packed) {
                packedArray[idx++] = ((Number) o).intValue();
            }
        }

        AbstractConverter.putValue(bundle, key, packedArray);

        // The bundle is built before this check, but with no connection nothing is sent and the
        // caller gets null instead of a VersionBound.
        if (connection == null) return null;

        PingRequestBuilder request = connection.createSession(ShortLimits.PROPERTIES);
        request.payload = bundle;

        // The retry and forced flags travel with the reply handler, so the handshake outcome is
        // handled with the same options the request was sent with.
        HandshakeCallback handshakeCb = new HandshakeCallback(connection, connector, callback, retry, forced);
        return connection.sendMessage(request, 20000L, handshakeCb);
    }

    public static final VersionBound appendReplyState(ClientConnection connection, ClientConnector connector, jb.p_2 callback, boolean retry, boolean forced) {
        // Adapts the callback to a Mapper by method reference; a null callback stays null.
        return sendBundleRequest(connection, connector, callback == null ? null : callback::d, retry, forced);
    }

    public ClientConnector(PaymentClient client, Config settings) {
        this.host = client;
        this.settings = settings;
        Environment2 environment = client.config.config.mode;
        this.bootstrap = new u_2(client, environment);
        this.sessionFactory = client.getLogger();

        // The resolver config comes from the ComponentFinder that the bootstrap's lifecycle value
        // supplies, so the bootstrap must be built before the ServiceManager.
        ComponentFinder finder = (ComponentFinder) ((ClientLifecycle) this.bootstrap.t).getValue();
        ResolverConfig config = finder.config;
        String tag = "client";
        ServiceConfig resolverConfig = new ServiceConfig(config, tag, finder);
        this.connectionManager = new ServiceManager(resolverConfig, this);
        this.pendingCallbacks = new LinkedList();
    }

    public final ResultException failWith(int status, String message, int code, Location location, boolean retry, Exception cause) {
        // Any location other than LOCAL, null included, is recorded as REMOTE, while the caller's
        // original location still goes to handleFailure.
        Location loc = (location == Location.LOCAL) ? Location.LOCAL : Location.REMOTE;
        ActionResult record = new ActionResult(null, null, status, Integer.valueOf(code), 0, loc, message, cause, 0x94f);
        return this.handleFailure(record.createJob(null), location, retry);
    }

    /**
     * Turns any exception into a ActionResult and a ResultException, always clears sessionId, and
     * returns the ResultException.
     */
    public final ResultException handleFailure(Exception exception, Location source, boolean forceRetry) {
        Pair resolved;
        if (exception instanceof ResultException) {
            ActionResult rec = ((ResultException) exception).detail;
            resolved = new Pair(rec, exception);
        } else {
            ActionResult converted = CommonHelper.toResult(exception, null, null);
            ResultException newExc = converted.createJob(null);
            resolved = new Pair(converted, newExc);
        }

        ActionResult record = (ActionResult) resolved.first;
        ResultException pendingError = (ResultException) resolved.second;

        // nestedRetry is the retry flag already set on the record, read without changing it.
        boolean nestedRetry = ErrorUtils.updateRetryFlag(record, null);
        ServiceManager connMgr = this.connectionManager;
        ClientConnection conn = ServiceManager.getCurrent(connMgr);

        // The error is kept for retry when the connection still has requests in flight, the caller
        // forces a retry, or the record itself asks for one.
        boolean shouldStore = (conn != null && conn.hasPendingRequests()) ||
                forceRetry || nestedRetry;

        // The peer hears about the error only for retryable or local failures; a forced retry
        // first marks the record as retryable so the peer sees that flag.
        if (nestedRetry || source == Location.LOCAL) {
            if (conn != null) {
                if (forceRetry && !nestedRetry) {
                    ErrorUtils.updateRetryFlag(record, Boolean.TRUE);
                }
                PingRequestBuilder session = conn.createSession(ShortLimits.protocolLimit);
                session.error = record;
                conn.dispatchRequest(session);
            }
        }

        if (shouldStore) {
            ServiceManager mgr = this.connectionManager;
            if (conn != null) {
                // The request manager is told whether the error came from outside this client,
                // judged by the origin of the exception rather than the caller's source.
                conn.requestManager.handleFailure(pendingError, !ErrorUtils.originOf(pendingError, false).isLocal());
            }
            this.sessionId = null;
            // A remote failure is kept but not reported to the manager again, since it arrived
            // from there.
            if (source != Location.REMOTE) {
                mgr.notifyChange(pendingError);
            }
        } else {
            // A non-retryable failure reports only its message and closes the connection with the
            // full record.
            connMgr.notifyChange(record.message);
            if (conn != null) {
                conn.close(record);
            }
        }

        this.sessionId = null;
        return pendingError;
    }

    @Override
    public final String getName() {
        return "client";
    }

    public final void reportStatus(int status, int code, String reason) {
        ClientConnection conn = this.getActiveConnection();
        if (conn != null) {
            // The reason, status and code go to the peer only when a live connection exists;
            // sessionId is cleared either way.
            conn.sendNotification(reason, status, code, true);
        }
        this.sessionId = null;
    }

    public final void onEvent(Capabilities capabilities, Object eventData) {
        // Both arguments are ignored; the event only calls the host's getSession.
        this.host.getSession();
    }

    /** A reply that asks for a retry: its message goes to the peer and the binding is dropped. */
    public final void notifyListener(String message) {
        setToken(message);
    }

    /**
     * The token is sent as a request payload to the peer, the manager is notified with it, and the
     * session is dropped, so the next connect has to bind again.
     */
    public final void setToken(String token) {
        ClientConnection conn = this.getActiveConnection();
        if (conn != null) {
            PingRequestBuilder session = conn.createSession(ShortLimits.protocolLimit);
            session.payload = token;
            conn.dispatchRequest(session);
        }
        this.connectionManager.notifyChange(token);
        this.sessionId = null;
    }

    public final boolean connect(int connectionType, Mapper callback) {
        ResultException failure = null;

        // Only connection type 2 checks quarantine; a quarantine node found in the shared cell
        // turns its stored result into an immediate failure.
        if (connectionType == 2) {
            QuarantineState qs = QuarantineState.INSTANCE;
            QuarantineFunction factory = new QuarantineFunction(0x136, qs);
            ChainNode quarantine = (ChainNode) QuarantineState.quarantineCell.applyWithAge(
                    TimeUnit.MINUTES,
                    new ValueFunction(3, factory));

            if (quarantine != null) {
                ActionResult quarantineRecord = quarantine.result;
                failure = quarantineRecord.createJob(null);
            }
        }

        if (failure != null) {
            callback.apply(null, failure);
            return false;
        }

        // Type 0 ignores a pending result; types 1 and 2 treat it as a failure. Example: type 1
        // with a pending result calls back with that result's exception and returns false, while
        // type 0 gets the connection and true.
        boolean filterByStatus = (connectionType != 0);

        ClientConnection conn = getActiveConnection();
        if (conn != null) {
            ActionResult pending = conn.pendingResult;
            if (pending != null) {
                // A pending result restarts the keep-alive whether or not it fails this caller.
                conn.keepAlive.restart();
            }

            if (filterByStatus && pending != null) {
                ResultException pendingEx = pending.createJob(null);
                callback.apply(null, pendingEx);
                return false;
            } else {
                callback.apply(conn, null);
                return true;
            }
        } else {
            boolean isFirst;
            // The queue is guarded because callers may race; when another callback was already
            // waiting, this call returns true and relies on the bind started by the first caller.
            synchronized (this.pendingCallbacks) {
                this.pendingCallbacks.add(callback);
                isFirst = this.pendingCallbacks.size() > 1;
            }

            // Only the first queued caller starts bind, with a CompositeTask on this connector as
            // the completion callback.
            return isFirst || this.bind(null, filterByStatus, new CompositeTask(2, this)::d);
        }
    }

    public final boolean bind(Object target, boolean forceReconnect, Mapper callback) {
        ServiceManager connMgr = this.connectionManager;
        String[] androidPkgs = ErrorUtils.ANDROID_PACKAGES;

        Object scopeKey;
        // A Throwable is used as the scope key, a ActionResult gives its job, and any other
        // object gives its string.
        if (target == null) {
            scopeKey = null;
        } else {
            if (target instanceof Throwable) {
                scopeKey = (Serializable) target;
            } else if (target instanceof ActionResult) {
                ActionResult rec = (ActionResult) target;
                scopeKey = rec.getJob();
            } else {
                scopeKey = target.toString();
            }
        }

        // forceReconnect comes from connect's status filter and is passed to the connection
        // callback that handles the binding result.
        ServiceConnectionCallback connCb = new ServiceConnectionCallback(this, forceReconnect, callback);

        MutableTimedValue cache = connMgr.cache;
        DriverSession driver = connMgr.driver;

        Pair binder;
        ClientConnection conn;
        // With no scope key and a live connection, the callback is run at once and the cache
        // itself becomes the result.
        if (scopeKey == null && (conn = ServiceManager.getCurrent(connMgr)) != null) {
            connCb.onConnected(conn.getServiceComponent(), conn, null);
            binder = new Pair(cache, driver.getCount());
        } else {
            TypedHolder holderWrapper = new TypedHolder(connCb, connMgr, 24);

            FixedTimedValue boundVal;
            // A scope key bypasses the shared cache and fetches a value bound to that key.
            if (scopeKey != null) {
                boundVal = connMgr.fetch(holderWrapper, scopeKey);
            } else {
                // A cache with no time has no usable value yet, so the driver and manager are
                // refreshed before the snapshot is taken.
                boolean stale = !cache.hasTime();
                if (stale) {
                    driver.startRefresh(null);
                    connMgr.refresh(holderWrapper, false);
                }

                Object lockObj = cache.lock;
                // Time and value are copied under the cache's lock, so the snapshot never pairs a
                // time with a value from another update.
                synchronized (lockObj) {
                    FixedTimedValue tempVal;
                    tempVal = new FixedTimedValue(cache.time, cache.value);
                    boundVal = tempVal;
                }
            }

            binder = new Pair(boundVal, driver.getCount());
        }

        TimedValue bindResult = (TimedValue) binder.first;
        int bindFlag = ((Number) binder.second).intValue();

        // A failure is reported only when the driver count is positive and no bound value has a
        // time.
        if (bindFlag > 0 && !bindResult.hasTime()) {
            ResultException extracted;
            if (target instanceof ResultException) {
                ResultException re = (ResultException) target;
                extracted = re;
            } else {
                extracted = null;
            }

            // A ResultException target with a driver count of at most 1 is passed on unchanged; so
            // is any target for which hasErrorCodeInChain matches 400 and 410. Otherwise, for
            // example with a count of 2, a new 410 record is built carrying the target's message
            // or "cannot bind".
            boolean suppress = (extracted != null && bindFlag <= 1) ||
                    AppStartup.hasErrorCodeInChain(extracted, 400, 410);

            if (!suppress) {
                String reason = (extracted != null) ? extracted.getMessage() : null;
                if (reason == null) reason = "cannot bind";

                Location loc = ErrorUtils.originOf(target, true);
                Throwable th = ErrorUtils.toThrowable(target);
                ActionResult err = new ActionResult(null, null, 410, Integer.valueOf(60), 0, loc, reason, th, 0x94f);
                extracted = err.createJob(null);
            }

            callback.apply(null, extracted);
        }

        // The return value reports only whether a bound value is available, so a false result can
        // follow a callback that already received the failure.
        return bindResult.hasTime();
    }

    /** A failed ping reply ends the connection only under full validation. */
    public final boolean isStrict() {
        return host.config.validationLevel == ValidationLevel.FULL;
    }

    public final boolean isConnected() {
        return this.sessionId != null && this.connectionManager.isAvailable();
    }

    public final ClientConnection current() {
        return getActiveConnection();
    }

    public final ClientConnection getActiveConnection() {
        boolean linked = this.isConnected();
        if (linked) {
            ServiceManager mgr = this.connectionManager;
            return ServiceManager.getCurrent(mgr);
        }
        return null;
    }

    @Override
    public final String toString() {
        ServiceManager mgr = this.connectionManager;
        boolean alive = mgr.isAvailable();
        String id = this.sessionId;
        String label = mgr.describe();

        Object[] args = new Object[] { id, label };
        // The description is marked lossy when there is no session or the manager is unavailable.
        boolean lossy = (id == null || !alive);
        return AbstractConverter.describeObject(this, "ClientConnector", args, lossy);
    }

    static {
        instance = null;
        lock = new Object();
        registry = new HashMap();
    }
}
