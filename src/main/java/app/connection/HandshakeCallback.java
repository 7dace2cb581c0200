/*
 * Finishes a handshake by judging the reply a MessengerConnection hands to handle. A reply with no
 * error must carry a protocol version the ClientConnection accepts and a session hash from its
 * payload bundle. A passing reply sets the owner's session id, version and server state and merges
 * capabilities. It then either fails on a production version mismatch or claims the owner's
 * ComponentGate and tells the listener. Failures go to owner.bind with replyOnly and the listener,
 * or, for codes 61 or 62 when not retryable, go to MainDispatcher for a reconnect.
 */
package app.connection;

import android.content.ComponentName;
import android.os.PersistableBundle;

import app.MessengerConnection;
import app.PersistableState;
import app.RequestRejectedException;
import app.VersionNumber;
import app.data.Version;
import app.dispatch.Capabilities;
import app.dispatch.ErrorUtils;
import app.dispatch.LockedAction;
import app.dispatch.MainDispatcher;
import app.dispatch.ActionResult;
import app.helper.CashboxUtils;
import app.keys.BundleReader;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.log2.DelegatingLogger;
import app.payment.AppIdentifier;
import app.payment.Environment2;
import app.payment.Location;
import app.payment.IntegrationType;
import app.payment.ResultException;
import app.payment.Verbosity;
import app.service.ServiceManager;
import app.tls.AbstractConverter;
import callbacks.Envelope;
import functions.Mapper;
import support.collections.Collections2;
import base.LazyValue;
import base.LifecycleState;
import logging.LogRecord2;
import logger.Logger2;
import payment.driver.ComponentGate;
import ua.CapabilityRegistry;
import app.keys.BundleKeys;
import util.pair.Pair;
import messages.Request;
import support.types.BaseTask;
import support.types.ObjectUtils;
import text.TextUtils2;

import java.util.LinkedList;

public final class HandshakeCallback extends BaseTask implements Envelope {

    /**
     * The connection whose capabilities, server state and pending result this handshake reads and
     * changes.
     */
    public final ClientConnection request;
    public final ClientConnector owner;
    /**
     * When false, errors with code 61 or 62 lead to a reconnect attempt instead of being reported
     * at once.
     */
    public final boolean retryable;
    /**
     * Picks retryLevel as the server state, turns a production version mismatch into a failure,
     * and is passed to every bind call.
     */
    public final boolean replyOnly;
    /**
     * Gets the connection with no error on success, or null with the exception on a version
     * mismatch; other failures reach it through owner.bind.
     */
    public final Mapper listener;

    public HandshakeCallback(ClientConnection request, ClientConnector owner, Mapper listener, boolean retryable, boolean replyOnly) {
        this.retryable = retryable;
        this.owner = owner;
        this.replyOnly = replyOnly;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public Object handle(Object first, Object second, Object third) {
        MessengerConnection connection = (MessengerConnection) first;
        PersistableState request = (PersistableState) second;
        Exception error = (Exception) third;

        // The success path needs a reply and no error; every other case falls through to the error
        // handling at the end.
        if (request != null && error == null) {
            HashedKey hashKey = ProfileRegistry.ObjectKeyB;
            Object hash = null;
            // Only a BundleReader reply can carry the hash, read from the PAYLOAD bundle under
            // ObjectKeyB. In any other case hash stays null, which older protocols deny.
            if (request instanceof BundleReader) {
                BundleReader reader = (BundleReader) request;
                HashedKey key = BundleKeys.PAYLOAD;
                PersistableBundle bundle = ((Request) reader).getBundle(key);
                if (bundle != null) {
                    hash = AbstractConverter.getValueFor(bundle, hashKey);
                }
            }

            VersionNumber newVersion = ((Request) request).version;
            // The reply's version is accepted if it equals the version already negotiated or is in
            // the supported list. Otherwise the owner gets a RequestRejectedException and nothing
            // on the connection is changed.
            if (!ObjectUtils.equal(newVersion, this.request.capabilities.negotiatedVersion)
                    && !this.request.capabilities.supportedVersions.contains(newVersion)) {
                Logger2 logger3 = connection.logger;
                logger3.logAt(6, "Negotiated protocol is not supported, cannot connect: %s != %s: %s", newVersion, this.request.capabilities.supportedVersions, this.request);
                RequestRejectedException invalidVersion = new RequestRejectedException(request);
                owner.bind(invalidVersion, replyOnly, listener);
                return LifecycleState.INSTANCE;
            }

            VersionNumber minimumVersion = CashboxUtils.level10;
            // Older protocols must deliver a non-blank, non-false hash
            if (newVersion.compareVersion(minimumVersion) < 0
                    && (ObjectUtils.equal(hash, Boolean.FALSE) || hash == null || TextUtils2.isBlank(hash.toString()))) {
                ActionResult requestRecord2 = new ActionResult(null, null, 410, Integer.valueOf(65), 0, Location.REMOTE, "connection denied", null, 3407);
                owner.bind(requestRecord2, replyOnly, listener);
                return LifecycleState.INSTANCE;
            }
            // Newer protocols are denied on false or on a non-zero number
            if (newVersion.compareVersion(minimumVersion) >= 0
                    && (ObjectUtils.equal(hash, Boolean.FALSE) || hash instanceof Number && !hash.equals(0))) {
                // For example, at level10 or newer a hash of null, 0 or "abc" passes, while
                // Boolean.FALSE or 3 is denied.
                ActionResult requestRecord3 = new ActionResult(null, null, 410, Integer.valueOf(65), 0, Location.REMOTE, "connection denied (" + hash + ")", null, 3407);
                owner.bind(requestRecord3, replyOnly, listener);
                return LifecycleState.INSTANCE;
            }

            // Reaching here means the hash passed; String.valueOf turns a null hash, which newer
            // protocols allow, into the text "null".
            owner.sessionId = String.valueOf(hash);
            ClientConnection connection2 = this.request;
            // Reply-only handshakes get the host's retryLevel as server state, and all others get
            // Verbosity.NONE. The value is stored only after the version update.
            Verbosity state = replyOnly ? owner.host.config.retryLevel : Verbosity.NONE;

            CapabilityRegistry capabilities = connection2.capabilities;
            VersionNumber previousVersion = capabilities.negotiatedVersion;
            // The new version is recorded only when the supported list contains it.
            // previousVersion is kept so the change can be logged.
            if (Collections2.containsVersion(capabilities.supportedVersions, newVersion)) {
                capabilities.negotiatedVersion = newVersion;
            }
            ClientConnector owner2 = connection2.owner;
            DelegatingLogger logger = owner2.sessionFactory;
            boolean versionUnchanged = newVersion.equals(previousVersion);
            if (logger != null) {
                Logger2 loggerOut = logger.delegate;
                // Logs at level 4 only when the version actually changed.
                if (!versionUnchanged && loggerOut.isEnabled(4)) {
                    LogRecord2 record2 = loggerOut.beginEntry("Negotiated protocol: %s -> %s: %s", previousVersion, newVersion, connection2);
                    if (record2 != null) {
                        logger.endSpan(loggerOut.getTag(), 4, record2);
                    } else if (record2 != null) {
                        logger.logObject(4, record2, loggerOut.getTag());
                    }
                }
            }

            connection2.serverState = state;

            // When the first element of the returned Pair is not null, it holds the remote
            // Capabilities and, through them, the remote AppIdentifier.
            Pair result = connection2.updateCapabilities(request);
            Capabilities remoteCapabilities = (Capabilities) result.first;
            AppIdentifier remoteIdent = remoteCapabilities != null ? remoteCapabilities.session.appIdentifier : null;
            ActionResult versionMismatch = null;
            if (remoteIdent != null) {
                Version localVersion = owner2.host.getSession().getDeviceInfo().getOrderConfig();
                Environment2 env = remoteIdent.environment;
                // In PRODUCTION, the local version counts as mismatched when its tag differs from
                // the decimal text of its sortKey value as an int. For example, sortKey 12 matches
                // tag "12" but not "12.0".
                if (env == Environment2.PRODUCTION
                        && !ObjectUtils.equal(localVersion.tag, String.valueOf(((Number) ((LazyValue) localVersion.sortKey).getValue()).intValue()))) {
                    IntegrationType integrationType = remoteIdent.getIntegrationType();
                    String detail = localVersion + " !~ " + remoteIdent + " (" + integrationType + ")";

                    versionMismatch = new ActionResult(null, null, 200, Integer.valueOf(56), 200, Location.LOCAL, detail, null, 3343);
                    // The mismatch is always recorded as the pending result, but only reply-only
                    // handshakes fail on it. Otherwise versionMismatch is cleared and the
                    // handshake carries on normally.
                    connection2.pendingResult = versionMismatch;

                    if (replyOnly) {
                        connection2.currentState = null;
                    } else {
                        versionMismatch = null;
                    }
                }
            }

            if (versionMismatch != null) {
                // The mismatch becomes a ResultException, which the owner handles with its own
                // origin. The session id set above is cleared again, and the listener gets the
                // exception with no connection.
                ResultException result3 = versionMismatch.createJob(null);
                Location failureOrigin = result3.detail.origin;
                owner.handleFailure(result3, failureOrigin, false);

                owner.sessionId = null;
                listener.apply(null, result3);
            } else {
                ServiceManager connectionManager = owner.connectionManager;
                ComponentGate gate = connectionManager.gate;
                ServiceManager holder = (ServiceManager) gate.manager;
                // A connected owner claims the gate with this connection's service component only
                // when the gate has neither a bound nor a pending name, so an existing binding is
                // left in place.
                synchronized (gate) {
                    if (connection2.owner.isConnected()) {
                        ComponentName serviceComponent = connection2.getServiceComponent();
                        ComponentName boundName;
                        // This is the same monitor already held, and Java monitors are reentrant,
                        // so this lock does not block.
                        synchronized (gate) {
                            boundName = (ComponentName) gate.boundName;
                        }

                        if (boundName == null && gate.getPendingName() == null) {
                            gate.boundName = serviceComponent;
                            gate.pendingName = serviceComponent;

                            LinkedList queue = (LinkedList) gate.queue;
                            // peekFirst leaves the head in the queue and yields null when the
                            // queue is empty.
                            gate.dispatchNext(queue.peekFirst());

                            Logger2 logger4 = holder.logger;
                            if (logger4 != null && logger4.isEnabled(4)) {
                                String format = "__6b442eacf8305f5b63116a1bab55fe12eabda49c25cc07d81b5dfe628d941fc9e0dfa1634934df94afe38b3ecb985ae5__%s__563119c54c4a0db34cf800bf9804b698__%s";
                                LogRecord2 record3 = logger4.beginEntry(format, connection2, holder);
                                if (record3 != null) {
                                    logger4.endSpan(logger4.getTag(), 4, record3);
                                } else if (record3 != null) {
                                    logger4.logObject(4, record3, logger4.getTag());
                                }
                            }
                        }
                    }
                }

                // Success is reported first to the owner with the connection's current state, then
                // to the listener with the connection and no error.
                owner.onEvent(this.request.currentState, null);
                Mapper listener = this.listener;
                ClientConnection loggedReq = this.request;
                listener.apply(loggedReq, null);
            }
            return LifecycleState.INSTANCE;
        }

        boolean reconnecting = false;
        // For a non-retryable handshake, an error carrying code 61 or 62 goes to
        // MainDispatcher.create in a LockedAction. The action holds the same connection, owner,
        // request, replyOnly and listener. A non-null return counts as a reconnect under way, so
        // the error is not reported.
        if (!retryable && ErrorUtils.hasAnyCode(error, 61, 62)) {
            reconnecting = MainDispatcher.create(250L, connection.logger, "c", new LockedAction(connection, owner, this.request, replyOnly, listener, 1)) != null;

            Logger2 connectionLogger = connection.logger;
            ClientConnection failedRequest = this.request;
            // The reconnect is logged at level 5 only when MainDispatcher.create returned an
            // action.
            if (connectionLogger != null && (reconnecting && connectionLogger.isEnabled(5))) {
                LogRecord2 record = connectionLogger.beginEntry("Attempting reconnect on remote request: %s -> %s", failedRequest, error);
                if (record != null) {
                    connectionLogger.endSpan(connectionLogger.getTag(), 5, record);
                } else if (record != null) {
                    connectionLogger.logObject(5, record, connectionLogger.getTag());
                }
            }
        }
        // Without a reconnect, the failure goes to owner.bind. If there is no error here, the
        // reply itself was null, and that is reported as a "no reply" result.
        if (!reconnecting) {
            ClientConnector owner = this.owner;
            boolean replyOnly = this.replyOnly;
            Mapper callback = this.listener;
            if (error == null) {
                ActionResult requestRecord = new ActionResult(null, null, 410, Integer.valueOf(66), 0, Location.REMOTE, "no reply", null, 3407);
                owner.bind(requestRecord, replyOnly, callback);
                return LifecycleState.INSTANCE;
            }
            owner.bind(error, replyOnly, callback);
        }
        return LifecycleState.INSTANCE;
    }

}
