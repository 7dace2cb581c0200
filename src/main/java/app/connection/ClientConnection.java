/*
 * Wraps one bound remote service binder as a request channel. The constructor turns the binder
 * into a Messenger, builds a capability registry over a fixed set of supported protocol versions,
 * and layers a MessengerConnection and a keep-alive Pinger on top of that registry. Outgoing
 * requests go through sendMessage or dispatchRequest, and each sent request that is not retained
 * restarts the keep-alive. Incoming messages and failures go through the static handleFailure,
 * which records server time on the host and returns null or a ResultException; for a plain
 * status-0 message it calls updateCapabilities, which parses the remote capabilities and merges
 * them into currentState. The endpoint, and so the derived service component, follows currentState
 * once that state carries an app identifier.
 */
package app.connection;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PersistableBundle;

import app.handlers.ItemComparator;
import app.payment.AppIdentifier;
import app.payment.Availability;
import app.payment.Location;
import app.payment.ResultException;
import app.payment.TransactionType;
import app.payment.Verbosity;
import util.pair.Pair;
import collections.ArrayUtils;
import collections.CollectionUtils;
import java.util.Collections;
import collect.MathUtil;
import app.receipt.layout.CardType;
import app.receipt.layout.CodeName;
import app.receipt.layout.CurrencyLookup;
import app.receipt.layout.Zone;
import app.report.FailureMapper;
import app.dispatch.Capabilities;
import app.dispatch.ClientManager;
import app.dispatch.Disposable;
import app.dispatch.ErrorUtils;
import app.dispatch.PaymentClient;
import app.dispatch.QuarantineState;
import app.dispatch.ScheduledRequest;
import app.dispatch.RemoteIdentity;
import app.dispatch.ActionResult;
import app.dispatch.TypeRegistry;
import app.bundle.RemoteRequestRouter;
import billing.CaseInsensitiveName;
import billing.Store;
import app.receipt.layout.Keyed;
import billing.TypedName;
import app.log2.DelegatingLogger;
import callbacks.Envelope;
import support.types.ObjectUtils;
import app.helper.CashboxUtils;
import app.helper.SingletonSets;
import logging.LogRecord2;
import logger.Logger2;
import app.report2.MessageUtils;
import executor.Executor2;
import app.tls.AbstractConverter;
import app.data.Expirable;
import app.data.Named;
import app.data.ServerTimestamp;
import text.TextUtils2;
import app.keys.BundleReader;
import app.keys.HashedKey;
import app.keys.InputKeys;
import app.keys.MediaKeys;
import app.keys.RootKeyRegistry;
import app.keys.SessionKeys;
import app.keys.ShortLimits;
import app.keys.SyncKeys;
import app.ui.helpers.AppUtils;
import app.startup2.AppStartup;
import ua.CapabilityRegistry;
import messages.Request;
import messages.RequestFactory;
import app.DeliveryOptions;
import app.Interval;
import app.InvalidMessageException;
import app.MessengerConnection;
import app.MessengerException;
import app.PagedList;
import app.ProtocolVersion;
import app.RequestException;
import app.RequestRejectedException;
import app.ResponseTask;
import app.PersistableState;
import app.VersionBound;
import app.VersionNumber;
import enums.BarcodeTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Counts as expired once it is closed or its manager is disconnected; disposing it closes it
 * without an error.
 */
public final class ClientConnection implements Disposable, Named, Expirable {

    /**
     * Failures, status reports and close errors are forwarded to this connector. Its host receives
     * the parsed server time and supplies the secondary logger and the dispatcher.
     */
    public final ClientConnector owner;
    /** The owner under the name the ping check reads it by (its sessionId is the live session). */
    public final ClientConnector info;
    /**
     * Its support, converter and session objects are cast to PingSupport, ErrorConverter and
     * PingSession here and in createSession, so a holder carrying other types fails with
     * ClassCastException.
     */
    public final Config sessionHolder;
    public final IBinder binder;
    /**
     * Every request built by this connection is delivered to this Messenger, which wraps the same
     * binder that isBound checks.
     */
    public final Messenger messenger;
    public final ConfirmCallback handler;
    public final PingSupport config;
    public final ErrorConverter factory;
    /**
     * Holds the negotiated version that every version check in this class reads, along with the
     * configured default timeout and the request factory.
     */
    public final CapabilityRegistry capabilities;
    public final AppIdentifier defaultEndpoint;
    /**
     * Its connected state drives isExpired and hasActiveRequests, and it provides this
     * connection's name.
     */
    public final MessengerConnection requestManager;
    public final String name;
    /**
     * Restarted after each sent request that is not retained, and disposed only by the first close
     * that finds the connection unexpired.
     */
    public final Pinger keepAlive;
    public final RequestFactory requestFactory;

    /**
     * Null until updateCapabilities accepts a capabilities message; only that method replaces it,
     * and getEndpoint and close read it.
     */
    public Capabilities currentState;
    public Verbosity serverState;
    /**
     * Set under the instance lock by close; once true, isExpired stays true even while the manager
     * still reports a connection.
     */
    public boolean closed;
    public ActionResult pendingResult;

    /**
     * The order of steps matters: the handler must exist before the registry that is built with
     * it, and the registry must exist before the MessengerConnection and request factory taken
     * from it. The name can only be read once the manager exists.
     */
    public ClientConnection(
            ClientConnector owner,
            Config sessionHolder,
            AppIdentifier endpoint,
            IBinder binder
    ) {
        this.owner = owner;
        this.info = owner;
        this.sessionHolder = sessionHolder;
        this.binder = binder;
        this.messenger = new Messenger(binder);
        this.handler = new ConfirmCallback(this);
        this.config = (PingSupport) sessionHolder.support;
        this.factory = (ErrorConverter) sessionHolder.converter;
        // The registry may negotiate only these versions. Because they are collected into a set,
        // their order carries no meaning and repeated entries collapse.
        Set supported = ArrayUtils.toSet(new VersionNumber[]{
                CashboxUtils.level20, CashboxUtils.level15, CashboxUtils.level15,
                CashboxUtils.level10, CashboxUtils.level9, CashboxUtils.level8,
                CashboxUtils.level7, CashboxUtils.level6, CashboxUtils.level5, CashboxUtils.level4,
                CashboxUtils.level3, CashboxUtils.level2, CashboxUtils.level1
        });
        this.capabilities = new CapabilityRegistry(handler, supported);
        this.defaultEndpoint = endpoint;
        this.requestManager = new MessengerConnection(capabilities, new Command2(0, this));
        this.name = requestManager.getName();
        // The initial server state is the retry level from the host configuration. Only toString
        // reads it.
        this.serverState = owner.host.config.retryLevel;
        // The pinger shares the same manager, so keep-alive traffic uses the same channel as
        // requests.
        this.keepAlive = new Pinger(this, requestManager);
        this.requestFactory = capabilities.requestFactory;
    }

    /**
     * Builds a failure through the owner from a code, a message and bit flags. Bit 4 drops the
     * sub-code to 0, and bit 8 marks the location REMOTE instead of LOCAL; this method reads no
     * other bits. For example, flags 28 (16+8+4) give detail 0 at REMOTE, while flags 16 keep the
     * sub-code at LOCAL.
     */
    public static ResultException createError(ClientConnection connection, int code, String message, int subCode, int flags) {
        int detail = (flags & 4) != 0 ? 0 : subCode;
        Location location = (flags & 8) != 0 ? Location.REMOTE : Location.LOCAL;
        return connection.owner.failWith(code, message, detail, location, false, null);
    }

    /**
     * Turns one incoming message and/or failure into what the caller reports. Null means the
     * message was handled without failure; otherwise the result is a ResultException. The method
     * first stores any server time carried by the message on the host. It then classifies the
     * failure by type, and when there is no failure it inspects the message itself, which can end
     * in a capability update.
     */
    public static final ResultException handleFailure(
            ClientConnection connection,
            String subject,
            PersistableState message,
            Exception failure
    ) {
        // From this version on, the time bundle carries a separate local receive time next to an
        // optional server time; older messages carry only the server time.
        VersionNumber clientLimit = CashboxUtils.level3;
        PingSupport config = connection.config;
        CapabilityRegistry capabilities = connection.capabilities;
        ClientConnector owner = connection.owner;
        PaymentClient host = owner.host;

        // Record the server time carried by the incoming message
        if (message != null) {
            // A missing or empty time bundle leaves the host's stored time as it is.
            PersistableBundle timeBundle = (PersistableBundle) AbstractConverter.getValueFor(message.toBundle(), RootKeyRegistry.BundleKeyF);
            VersionNumber version = capabilities.negotiatedVersion;
            Logger2 logger = config.getLogger();
            ServerTimestamp time;
            if (timeBundle != null && !((BaseBundle) timeBundle).isEmpty()) {
                try {
                    // The bundle layout is chosen by the negotiated version, while the receive
                    // time below is chosen by the message's own version; both checks use the same
                    // limit.
                    if (version.compareVersion(clientLimit) >= 0) {
                        String text = (String) AbstractConverter.getValueFor(timeBundle, SyncKeys.PlainKeyA);
                        // A missing text is stored as "N/A" rather than null.
                        String sign = text == null ? "N/A" : text;
                        Object timeValue = AbstractConverter.getValueFor(timeBundle, SyncKeys.ObjectKeyB);
                        // A server time stored as anything but a Long becomes 0. Further down, 0
                        // means no server time, and the last known one is reused.
                        Long serverTime = timeValue instanceof Long ? (Long) timeValue : null;
                        long timestamp = serverTime != null ? serverTime.longValue() : 0L;
                        // The receive time is required in this layout. If it is missing,
                        // requireValue fails, the catch below logs the error, and no time is
                        // recorded.
                        long localTime = ((Number) AbstractConverter.requireValue(timeBundle, SyncKeys.LongKeyC, version)).longValue();
                        time = new ServerTimestamp(sign, timestamp, localTime);
                    } else {
                        Object sign = AbstractConverter.requireValue(timeBundle, SyncKeys.ObjectKeyB, version);
                        long timestamp = ((Number) AbstractConverter.requireValue(timeBundle, SyncKeys.LongKeyC, version)).longValue();
                        // In the older layout both values are required, and the local clock at
                        // parse time stands in for the receive time.
                        time = new ServerTimestamp((String) sign, timestamp, System.currentTimeMillis());
                    }
                } catch (Throwable error) {
                    if (logger != null) {
                        logger.logError(error, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", timeBundle, error);
                    }
                    time = null;
                }
            } else {
                time = null;
            }
            if (time != null) {
                long serverTimestamp = time.time;
                long localTime = System.currentTimeMillis();
                // The age is measured from the receive time for messages at the limit version or
                // later, and from the server time for older ones.
                long receiverTimestamp = ((Request) message).version.compareVersion(clientLimit) >= 0 ? time.localTime : serverTimestamp;
                long latency = localTime - receiverTimestamp;
                DelegatingLogger channel = host.getSecondaryLogger();
                // For example, a message stamped 10000 and read at 12500 is 2500 ms old, which is
                // over the 1500 ms limit, so it is logged at level 5 when the secondary logger
                // allows that level.
                boolean slowTransmission = latency > 1500L;
                if (channel != null) {
                    Logger2 channelLogger = channel.delegate;
                    if (slowTransmission && channelLogger.isLoggable(5)) {
                        LogRecord2 record = channelLogger.format("Incoming message is ~%dms old: %s << %s -> %s",
                                latency, MessageUtils.formatTimestamp(receiverTimestamp),
                                MessageUtils.formatTimestamp(localTime), message);
                        if (record != null) {
                            channel.emit(channelLogger.getTag(), 5, record);
                        } else if (record != null) {
                            channel.post(5, record, channelLogger.getTag());
                        }
                    }
                }

                // Without a server timestamp, keep the last known one with the new local time
                if (serverTimestamp == 0L) {
                    ServerTimestamp existing = host.listener;
                    if (existing != null) {
                        long receivedAt = time.localTime;
                        // When the receive time also matches, the existing instance is reused, so
                        // the host keeps the same object.
                        if (receivedAt == existing.localTime) {
                            time = existing;
                        } else {
                            time = new ServerTimestamp(existing.text, existing.time, receivedAt);
                        }
                    }
                }

                // Each successfully parsed time replaces the host's value, even when it is older
                // than the stored one.
                host.listener = time;
            }
        }

        Location remote = Location.REMOTE;
        ActionResult record;
        // RequestRejectedException is handled in the final else branch. Other failures are checked
        // in this order: InvalidMessageException, then anything that is not a RequestException
        // (null included), then RequestException.
        if (!(failure instanceof RequestRejectedException)) {
            if (failure instanceof InvalidMessageException) {
                // An invalid message is handed to the owner, and the owner's result is returned
                // unchanged.
                return owner.handleFailure(failure, null, false);
            }
            if (!(failure instanceof RequestException)) {
                // With no failure, the message itself decides the outcome. A missing message
                // yields "no <subject>" and a message with non-zero status yields "invalid
                // <subject>". Both use code 470 with flags 28, so the detail is 0 and the location
                // is REMOTE.
                if (failure == null) {
                    String prefix;
                    if (message == null) {
                        prefix = "no ";
                    } else {
                        Request request = (Request) message;
                        // Status 0 is the only path that can return null.
                        if (request.status == 0) {
                            // A version that differs from the negotiated one is reported as an
                            // invalid message, but only while the owner is connected; otherwise
                            // the message continues down this path.
                            if (!ObjectUtils.equal(request.version, capabilities.negotiatedVersion) && owner.isConnected()) {
                                return owner.handleFailure(
                                        FailureMapper.from(new InvalidMessageException(request.version, message.toBundle(), "version " + request.version, null), null, null).createJob(null),
                                        null, false);
                            }
                            // A message at this protocol means the remote side ended the session,
                            // and this branch always returns a code 490 failure. A login result
                            // with code 78 is reported as "logout"; any other login result is
                            // reported as "remotely evicted" and keeps its code, origin and cause.
                            // Without a login result, code 76 at REMOTE reads "remotely
                            // disconnected".
                            if (ObjectUtils.equal(request.protocol, ShortLimits.protocolLimit)) {
                                ActionResult login = connection.createLoginResult(message);
                                ActionResult result;
                                if (login != null) {
                                    Integer code = login.getCode();
                                    boolean logout = code != null && code.intValue() == 78;
                                    Integer loginCode = login.getCode();
                                    String reason = logout ? "logout" : "remotely evicted";
                                    Location location = login.origin;
                                    ResultException cause = login.createJob(null);
                                    result = new ActionResult(null, null, 490, loginCode, 0, location, reason, cause, 2383);
                                } else {
                                    result = new ActionResult(null, null, 490, Integer.valueOf(76), 0, remote,
                                            "remotely disconnected", null, 3407);
                                }
                                return result.createJob(null);
                            }
                            // A message with a secondary bundle carries an outcome. If parseCode
                            // on its BundleKeyH bundle returns 1, the message counts as success
                            // and null is returned without touching capabilities.
                            if (message instanceof BundleReader) {
                                BundleReader reader = (BundleReader) message;
                                if (reader.getSecondaryBundle() != null) {
                                    if (config.parseCode((PersistableBundle) AbstractConverter.getValueFor(
                                            reader.toBundle(), RootKeyRegistry.BundleKeyH)) == 1) {
                                        return null;
                                    }
                                    ActionResult remoteFailure = connection.createLoginResult(message);
                                    if (remoteFailure != null) {
                                        ResultException result = remoteFailure.createJob(null);
                                        // The enforcement is logged against the current
                                        // capabilities, which may still be null.
                                        QuarantineState.logEnforcement(result.detail, connection.currentState);
                                        // The owner is told as well only when updateRetryFlag
                                        // returns true, but the failure is returned either way.
                                        if (ErrorUtils.updateRetryFlag(remoteFailure, null)) {
                                            owner.handleFailure(result, null, false);
                                        }
                                        return result;
                                    }
                                    // Without a login result, the failure is a generic code 450
                                    // with flags 28, so detail 0 at REMOTE.
                                    return createError(connection, 450, "remote failure", 0, 28);
                                }
                            }
                            // All remaining status-0 messages go to updateCapabilities. The
                            // dispatcher is fetched only when that call reports a change, and null
                            // is returned in both cases.
                            Pair update = connection.updateCapabilities(message);
                            if ((Boolean) update.second) {
                                host.getDispatcher();
                            }
                            return null;
                        }
                        prefix = "invalid ";
                    }
                    return createError(connection, 470, prefix.concat(subject), 0, 28);
                }
                // Any other exception type goes straight to the owner.
                return owner.handleFailure(failure, null, false);
            }
            // A RequestException is mapped here, without the owner, only when its request has
            // delivery options that do not ask to retain. A missing request, missing options or a
            // retained request is passed to the owner instead.
            PersistableState pending = ((RequestException) failure).request;
            if (pending == null) {
                return owner.handleFailure(failure, null, false);
            }
            DeliveryOptions delivery = ((Request) pending).delivery;
            if (delivery == null || delivery.retain) {
                return owner.handleFailure(failure, null, false);
            }
            record = FailureMapper.from(failure, null, null);
        } else {
            // A ResultException cause is returned as it is. Any other cause is mapped through
            // FailureMapper; with no cause, the text "stopped by" plus LOCAL or REMOTE, taken from
            // the exception's remote flag, is mapped instead.
            RequestRejectedException exception = (RequestRejectedException) failure;
            Throwable resultError = exception.getCause();
            ResultException result = (resultError instanceof ResultException) ? (ResultException) resultError : null;
            if (result != null) {
                return result;
            }
            Object cause = exception.getCause();
            record = FailureMapper.from(
                    cause == null ? "stopped by " + (!exception.remote ? Location.LOCAL : remote) : cause,
                    null, null);
        }
        return record.createJob(null);
    }

    @Override
    public final boolean isExpired() {
        return this.closed || !requestManager.isConnected();
    }

    @Override public final String getName() {
        return this.name;
    }

    /**
     * The builder gets the holder's support, converter and session together with the version
     * negotiated at the time of this call.
     */
    public final PingRequestBuilder createSession(ProtocolVersion protocol) {
        VersionNumber allowed = this.capabilities.negotiatedVersion;
        Config holder = this.sessionHolder;
        return new PingRequestBuilder(
                (PingSupport) holder.support,
                (ErrorConverter) holder.converter,
                (PingSession) holder.session, protocol, allowed
        );
    }

    /**
     * Builds the request against this connection and runs it as a ResponseTask on the manager
     * under the "msg" label. The task waits up to the given timeout or, when that is null, the
     * registry's configured timeout, and the reply reaches result through a ReplyCallback. When
     * the executor returns a state, the keep-alive restarts unless the request is retained.
     */
    public final VersionBound sendMessage(PingRequestBuilder requestBuilder, Long timeout, Envelope result) {
        Request request = requestBuilder.build(this);
        long timeoutMs = timeout != null ? timeout.longValue() : capabilities.config.timeout;
        ReplyCallback callback = new ReplyCallback(this, result);
        MessengerConnection manager = requestManager;
        VersionBound state = (VersionBound) Executor2.execute(manager, "msg", new ResponseTask(
                manager,
                request,
                messenger,
                timeoutMs,
                callback
        ));
        if (state != null) updateIdleState(request);
        return state;
    }

    /**
     * Sends without waiting for a reply. The queue label is the request's delivery group when one
     * is set; otherwise one of two fixed labels is used, chosen by the exclusive flag, and the
     * non-exclusive label also covers requests with no delivery options.
     */
    public final void dispatchRequest(PingRequestBuilder builder) {
        Request request = builder.build(this);
        MessengerConnection manager = this.requestManager;
        DeliveryOptions delivery = request.delivery;
        String label;
        if (delivery == null || (label = delivery.group) == null) {
            label = delivery != null && delivery.exclusive
                    ? "__f18a4a4725b7c4d5b923743834964ce4__"
                    : "__6008239dd7390937208579edfd17f3b4__";
        }

        // Only the first half of the returned pair is read, and a non-null reply restarts the
        // keep-alive as in sendMessage.
        Pair result = manager.sendMessage(request, messenger, label);
        VersionBound reply = (VersionBound) result.first;
        if (reply != null) updateIdleState(request);
    }

    /**
     * Reads the previous expiry and sets closed in one locked step, so only one caller can go on.
     * If the connection was already expired, whether by close or by disconnection, nothing more
     * happens: the keep-alive stays and the error is dropped. Otherwise the keep-alive is
     * disposed, and a given error goes to the owner with the current capabilities, or is logged at
     * level 5 when there are none.
     */
    public final void close(Object objError) {
        boolean disposed;
        synchronized (this) {
            disposed = this.isExpired();
            this.closed = true;
        }
        if (!disposed) {
            keepAlive.dispose();
            if (objError != null) {
                Capabilities currentState = this.currentState;
                if (currentState != null) {
                    owner.onEvent(currentState, objError);
                    return;
                }
                handler.logger.log(5, ErrorUtils.toThrowable(objError), "Disposed connection: %s", this);
            }
        }
    }

    @Override public final void dispose() {
        close(null);
    }

    /**
     * With persist set, the failure is built with flags 16, which keeps the detail code at LOCAL,
     * and passed to the manager. Without it, the owner only reports the status codes and message.
     */
    public final void sendNotification(String errorMessage, int errorCode, int detailCode, boolean persist) {
        if (persist) {
            ResultException exception = createError(this, errorCode, errorMessage, detailCode, 16);
            this.requestManager.handleFailure(exception, false);
            return;
        }
        owner.reportStatus(errorCode, detailCode, errorMessage);
    }

    /**
     * A request whose delivery options ask to retain leaves the keep-alive alone; a null request,
     * or one without options, restarts it.
     */
    public final void updateIdleState(PersistableState request) {
        if (request != null) {
            DeliveryOptions delivery = ((Request) request).delivery;
            if (delivery != null && delivery.retain) {
                return;
            }
        }
        keepAlive.restart();
    }

    /** Whether the service's binder is still alive. */
    public final boolean isBound() {
        return binder.isBinderAlive();
    }

    public final boolean hasPendingRequests() {
        // Same answer as hasActiveRequests; the two names share one check.
        return hasActiveRequests();
    }

    /**
     * True only while the manager is connected and its binding map still has an entry. The map is
     * a WeakHashMap, so entries whose keys have been garbage-collected no longer count.
     */
    public final boolean hasActiveRequests() {
        MessengerConnection manager = requestManager;
        return !((WeakHashMap) manager.bindingTracker.bindings).isEmpty() && manager.isConnected();
    }

    /**
     * Resolves the remote identity for an auth message from its BundleKeyC bundle and the
     * message's own version, together with a service package name derived from the current
     * endpoint. The package name must be non-blank, or IllegalArgumentException is thrown. A null
     * or blank suffix passes the trimmed empty form instead of the dotted form. toString and
     * getServiceComponent repeat the same derivation, so all three must change together.
     */
    public final RemoteIdentity createAuthInfo(PersistableState auth) {
        PersistableBundle authBundle = (PersistableBundle) AbstractConverter.getValueFor(
                auth.toBundle(), RootKeyRegistry.BundleKeyC);
        VersionNumber protocolVersion = ((Request) auth).version;
        // getEndpoint may already return the identifier from the current capabilities rather than
        // the one given at construction.
        AppIdentifier endpoint = getEndpoint();
        String packageName = endpoint.packageName;
        String suffix = endpoint.suffix;
        if (TextUtils2.isBlank(packageName)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String trimmedPackage = TextUtils2.trim(packageName).toString();
        String trimmedSuffix;
        if (suffix == null || (trimmedSuffix = TextUtils2.trim(suffix).toString()) == null) {
            trimmedSuffix = "";
        }
        String servicePackage = aavax.xml.stream.a_2.h(trimmedPackage,
                !TextUtils2.isBlank(trimmedSuffix) ? eu.elnerex.mapi.opi.ch.a_2.g(".", suffix) : trimmedSuffix);
        // Only the package part of the component is used; the class name plays no part in the
        // identity lookup.
        String servicePackageName = new ComponentName(servicePackage, "io.softpay.ServerService").getPackageName();
        AppIdentifier connectionEndpoint = getEndpoint();
        // The endpoint is read again and passed along with the derived package name, so the
        // converter sees both forms.
        return this.config.parseConfig(authBundle, protocolVersion, servicePackageName, connectionEndpoint);
    }

    /**
     * Lists the session id, negotiated version, service component, server state, owner and whether
     * requests are active. It shares the endpoint check, so a blank package name makes toString
     * throw.
     */
    @Override public final String toString() {
        ClientConnector connector = this.owner;
        String sessionId = connector.sessionId;
        VersionNumber allowed = capabilities.negotiatedVersion;
        AppIdentifier endpoint = getEndpoint();
        String packageName = endpoint.packageName;
        String suffix = endpoint.suffix;
        if (TextUtils2.isBlank(packageName)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String trimmedPackage = TextUtils2.trim(packageName).toString();
        String trimmedSuffix;
        if (suffix == null || (trimmedSuffix = TextUtils2.trim(suffix).toString()) == null) {
            trimmedSuffix = "";
        }
        String suffixPart = !TextUtils2.isBlank(trimmedSuffix) ? eu.elnerex.mapi.opi.ch.a_2.g(".", suffix) : trimmedSuffix;
        Object[] values = new Object[6];
        values[0] = sessionId;
        values[1] = allowed;
        String servicePackage = aavax.xml.stream.a_2.h(trimmedPackage, suffixPart);
        values[2] = new ComponentName(servicePackage, "io.softpay.ServerService");
        values[3] = serverState;
        values[4] = connector;
        values[5] = hasActiveRequests();
        return AbstractConverter.describeObject(this, "ClientConnection", values, false);
    }

    /**
     * Only BundleReader messages yield a result; for those, the resolved identity, the secondary
     * bundle and the negotiated version go to the converter. Any other message returns null, which
     * callers treat as having no login result.
     */
    public final ActionResult createLoginResult(PersistableState auth) {
        if (auth instanceof BundleReader) {
            RemoteIdentity identity = createAuthInfo(auth);
            PersistableBundle bundle = ((BundleReader) auth).getSecondaryBundle();
            VersionNumber allowed = this.capabilities.negotiatedVersion;
            return factory.fromBundle(identity, bundle, allowed);
        }
        return null;
    }

    /**
     * Parses the capabilities carried by a message, merges them with currentState, and returns the
     * resulting state paired with whether it changed. A null message, or a disconnected owner,
     * returns null and false. A message without a BundleKeyC entry, or whose BundleKeyH bundle is
     * missing, empty or unreadable, returns the current state unchanged with false.
     */
    public final Pair updateCapabilities(PersistableState state) {
        VersionNumber targetVersion0 = CashboxUtils.level10;
        VersionNumber targetVersion1 = CashboxUtils.level5;
        ClientConnector connector = this.owner;

        if (state != null && connector.isConnected()) {
            if (AbstractConverter.getValueFor(state.toBundle(), RootKeyRegistry.BundleKeyC) != null) {
                PersistableBundle stateBundle = (PersistableBundle) AbstractConverter.getValueFor(
                        state.toBundle(), RootKeyRegistry.BundleKeyH);
                Boolean state0;
                if (stateBundle != null && !((BaseBundle) stateBundle).isEmpty()) {
                    try {
                        // A missing PlainKeyT counts as true; only an explicit FALSE stops the
                        // update.
                        state0 = !ObjectUtils.equal(AbstractConverter.getValueFor(stateBundle, MediaKeys.PlainKeyT), Boolean.FALSE);
                    } catch (Throwable error) {
                        state0 = null;
                    }
                } else {
                    state0 = null;
                }

                if (state0 != null ? state0.booleanValue() : false) {
                    Capabilities oldState = this.currentState;
                    boolean noState = oldState == null;
                    VersionNumber protocolVersion = ((Request) state).version;
                    PersistableBundle messageBundle = state.toBundle();
                    RemoteIdentity authInfo = this.createAuthInfo(state);
                    // A message that gets this far must resolve to an identity, or it is rejected
                    // as invalid, naming the BundleKeyC key.
                    if (authInfo == null) {
                        HashedKey authKey = RootKeyRegistry.BundleKeyC;
                        throw new InvalidMessageException(protocolVersion, messageBundle,
                                authKey != null ? authKey.name : null, null);
                    }

                    PingSupport config = this.config;
                    PersistableBundle caps = (PersistableBundle) AbstractConverter.getValueFor(
                            messageBundle, SessionKeys.BundleKeyD == null ? null : RootKeyRegistry.BundleKeyD);
                    String sessionId = connector.sessionId;
                    TransactionType type0 = TransactionType.CONFIG;
                    TransactionType type1 = TransactionType.LOGIN;
                    java.util.List list = Collections.emptyList();

                    boolean parse = true;
                    // An empty or missing capabilities bundle is parsed as an empty bundle only
                    // when there is no previous state, which yields all defaults. With a previous
                    // state, parsing is skipped and the old state is kept below.
                    if (caps == null || ((BaseBundle) caps).isEmpty()) {
                        if (noState) {
                            caps = new PersistableBundle();
                        } else {
                            parse = false;
                        }
                    }

                    Capabilities newState = null;
                    if (parse) {
                        // never crash when loading capabilities, fall back to none
                        try {
                            // Both flags stay null when absent, so the merge below can fall back
                            // to the old values.
                            Boolean persistCapabilities = (Boolean) AbstractConverter.getValueFor(caps, SessionKeys.BoolKeyA);
                            Boolean persistSecrets = (Boolean) AbstractConverter.getValueFor(caps, SessionKeys.BoolKeyB);

                            // Each gateway tag is resolved through ServiceCache, and tags that
                            // fail to cast or resolve are skipped. When none resolve, the result
                            // is treated as if the key were missing.
                            Object[] gatewayTags = (Object[]) AbstractConverter.getValueFor(caps, SessionKeys.StringArrayKeyG);
                            List gatewayNames = null;
                            if (gatewayTags != null) {
                                ArrayList gateways = new ArrayList<>(gatewayTags.length);
                                for (Object tag : gatewayTags) {
                                    try {
                                        String it = (String) tag;
                                        gateways.add((Named) ServiceCache.INSTANCE.lookup(Named.class, it));
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (!gateways.isEmpty()) {
                                    gatewayNames = gateways;
                                }
                            }

                            // bit flags mark the values that fell back to defaults
                            int defaults;
                            // Missing gateways default to LOGIN, plus CONFIG below level5, with
                            // bit 1 set. When persistCapabilities is TRUE, the default is an empty
                            // list instead, and no bit is set.
                            if (gatewayNames == null) {
                                if (!ObjectUtils.equal(persistCapabilities, Boolean.TRUE)) {
                                    if (protocolVersion.compareVersion(targetVersion1) >= 0) {
                                        gatewayNames = AppUtils.listOf(type1);
                                    } else {
                                        gatewayNames = ArrayUtils.asList(new TransactionType[]{type1, type0});
                                    }
                                    defaults = 1;
                                } else {
                                    gatewayNames = list;
                                    defaults = 0;
                                }
                            } else {
                                defaults = 0;
                            }
                            // Below level5, and unless persistCapabilities is TRUE, a list that
                            // contains CONFIG also gets LOGIN appended. defaults can only be 0 or
                            // 1 at this point, and it is 1 only after the default list above.
                            if (defaults == 0 && protocolVersion.compareVersion(targetVersion1) < 0
                                    && !ObjectUtils.equal(persistCapabilities, Boolean.TRUE) && gatewayNames.contains(type0)) {
                                gatewayNames = CollectionUtils.plus((List) gatewayNames, type1);
                            }

                            PersistableBundle brandBundle = (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyJ);
                            Class<Integer> someType = int.class;
                            Collection secrets;
                            if (brandBundle != null) {
                                // The entry count comes from the "s" int or, without it, from the
                                // bundle's size; entries are read by index, and any that fail to
                                // parse are skipped.
                                Integer storedCount = (Integer) AbstractConverter.getTypedValue(brandBundle, "s", someType);
                                int count = storedCount != null ? storedCount.intValue() : ((BaseBundle) brandBundle).size();
                                Interval window;
                                Integer pageIndex = (Integer) AbstractConverter.getValueFor(brandBundle, InputKeys.IntKeyA);
                                // A page index turns the list into a page. Offset defaults to 0,
                                // more to false and complete to true. When last is absent, it is
                                // true only if a total is given and the offset has reached it:
                                // offset 40 with total 40 gives true, and offset 20 gives false.
                                if (pageIndex == null) {
                                    window = null;
                                } else {
                                    Integer offsetValue = (Integer) AbstractConverter.getValueFor(brandBundle, InputKeys.IntKeyB);
                                    int offset = offsetValue != null ? offsetValue.intValue() : 0;
                                    Integer total = (Integer) AbstractConverter.getValueFor(brandBundle, InputKeys.IntKeyC);
                                    Boolean lastValue = (Boolean) AbstractConverter.getValueFor(brandBundle, InputKeys.BoolKeyD);
                                    boolean last = lastValue != null ? lastValue.booleanValue()
                                            : total != null && offset >= total.intValue();
                                    Boolean moreValue = (Boolean) AbstractConverter.getValueFor(brandBundle, InputKeys.BoolKeyE);
                                    boolean more = moreValue != null ? moreValue.booleanValue() : false;
                                    Boolean completeValue = (Boolean) AbstractConverter.getValueFor(brandBundle, InputKeys.BoolKeyF);
                                    boolean complete = completeValue != null ? completeValue.booleanValue() : true;
                                    Number orderValue = (Integer) AbstractConverter.getValueFor(brandBundle, InputKeys.IntKeyG);
                                    int order;
                                    if (orderValue != null) {
                                        int ordinal = orderValue.intValue();
                                        try {
                                            // The stored value indexes the BarcodeTypes table, and
                                            // an index outside that table gives 0.
                                            order = BarcodeTypes.values(3)[ordinal];
                                        } catch (Exception e) {
                                            order = 0;
                                        }
                                    } else {
                                        order = 0;
                                    }
                                    window = new Interval(pageIndex.intValue(), offset, total, more, last, order, complete);
                                }
                                ArrayList<CaseInsensitiveName> keys = new ArrayList<>(count);
                                secrets = keys;
                                for (int idx = 0; idx <= count; idx++) {
                                    try {
                                        CaseInsensitiveName typedName = AppUtils.parseTypedName(
                                                AbstractConverter.getIndexedValue(brandBundle, idx), protocolVersion, config.getLogger());
                                        if (typedName != null) {
                                            keys.add(typedName);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                // A page is kept even when it is empty, but an unpaged empty list
                                // counts as missing: it sets bit 2 and falls back to the empty
                                // list.
                                if (window != null) {
                                    secrets = new PagedList(keys, window);
                                } else if (keys.isEmpty()) {
                                    secrets = null;
                                }
                            } else {
                                secrets = null;
                            }
                            if (secrets == null) {
                                defaults |= 2;
                                secrets = list;
                            }

                            // Managed codes follow the same count, page and skip rules as the
                            // brand entries. Without usable entries, bit 8 is set and the empty
                            // list is used.
                            PersistableBundle codeBundle = (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyK);
                            Collection managedKeys;
                            if (codeBundle != null) {
                                Integer storedCount = (Integer) AbstractConverter.getTypedValue(codeBundle, "s", someType);
                                int count = storedCount != null ? storedCount.intValue() : ((BaseBundle) codeBundle).size();
                                Interval window;
                                Integer pageIndex = (Integer) AbstractConverter.getValueFor(codeBundle, InputKeys.IntKeyA);
                                if (pageIndex == null) {
                                    window = null;
                                } else {
                                    Integer offsetValue = (Integer) AbstractConverter.getValueFor(codeBundle, InputKeys.IntKeyB);
                                    int offset = offsetValue != null ? offsetValue.intValue() : 0;
                                    Integer total = (Integer) AbstractConverter.getValueFor(codeBundle, InputKeys.IntKeyC);
                                    Boolean lastValue = (Boolean) AbstractConverter.getValueFor(codeBundle, InputKeys.BoolKeyD);
                                    boolean last = lastValue != null ? lastValue.booleanValue()
                                            : total != null && offset >= total.intValue();
                                    Boolean moreValue = (Boolean) AbstractConverter.getValueFor(codeBundle, InputKeys.BoolKeyE);
                                    boolean more = moreValue != null ? moreValue.booleanValue() : false;
                                    Boolean completeValue = (Boolean) AbstractConverter.getValueFor(codeBundle, InputKeys.BoolKeyF);
                                    boolean complete = completeValue != null ? completeValue.booleanValue() : true;
                                    Number orderValue = (Integer) AbstractConverter.getValueFor(codeBundle, InputKeys.IntKeyG);
                                    int order;
                                    if (orderValue != null) {
                                        int ordinal = orderValue.intValue();
                                        try {
                                            order = BarcodeTypes.values(3)[ordinal];
                                        } catch (Exception e) {
                                            order = 0;
                                        }
                                    } else {
                                        order = 0;
                                    }
                                    window = new Interval(pageIndex.intValue(), offset, total, more, last, order, complete);
                                }
                                ArrayList<CodeName> keys = new ArrayList<>(count);
                                for (int idx = 0; idx <= count; idx++) {
                                    try {
                                        CodeName codeName = AppUtils.parseCodeName(
                                                AbstractConverter.getIndexedValue(codeBundle, idx), protocolVersion, config.getLogger());
                                        if (codeName != null) {
                                            keys.add(codeName);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (window == null) {
                                    managedKeys = keys.isEmpty() ? null : keys;
                                } else {
                                    managedKeys = new PagedList(keys, window);
                                }
                            } else {
                                managedKeys = null;
                            }
                            if (managedKeys == null) {
                                defaults |= 8;
                                managedKeys = list;
                            }

                            // IntKeyO picks a built-in entry by its code: the first managed entry
                            // with that code, or null when nothing matches or the key is absent.
                            Number bundleSecret = (Integer) AbstractConverter.getValueFor(caps, SessionKeys.IntKeyO);
                            CodeName builtinEntry = null;
                            if (bundleSecret != null) {
                                int idx = bundleSecret.intValue();
                                Iterator iterator = managedKeys.iterator();
                                while (iterator.hasNext()) {
                                    Object element = iterator.next();
                                    if (idx == ((CodeName) element).code) {
                                        builtinEntry = (CodeName) element;
                                        break;
                                    }
                                }
                            }

                            // The default identifier is also handed to readCardInfo below as the
                            // account fallback.
                            String defaultIdentifier = (String) AbstractConverter.getValueFor(caps, SessionKeys.PlainKeyE);
                            Store protectedState = AppUtils.parseStore(
                                    (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyF),
                                    protocolVersion, config.getLogger());
                            // Bit 0x100 marks a store whose name is just its id written as text,
                            // for example id 42 named "42".
                            if (protectedState != null && ObjectUtils.equal(String.valueOf(protectedState.id), protectedState.name)) {
                                defaults |= 0x100;
                            }

                            Object[] localeTags = (Object[]) AbstractConverter.getValueFor(caps, SessionKeys.StringArrayKeyI);
                            List locales = null;
                            if (localeTags != null) {
                                ArrayList<Locale> localeArrayList = new ArrayList<>(localeTags.length);
                                for (Object element : localeTags) {
                                    try {
                                        String tag = (String) element;
                                        Locale locale;
                                        try {
                                            // Tags without a country are dropped, so a
                                            // language-only tag is skipped while a tag with a
                                            // region is kept. Tags that fail to parse are skipped
                                            // too; with none left, two fixed locales are used and
                                            // bit 4 is set.
                                            locale = Locale.forLanguageTag(tag);
                                            String country = locale.getCountry();
                                            if (country == null || TextUtils2.isBlank(country)) {
                                                locale = null;
                                            }
                                        } catch (Exception e) {
                                            locale = null;
                                        }
                                        if (locale != null) {
                                            localeArrayList.add(locale);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (!localeArrayList.isEmpty()) {
                                    locales = localeArrayList;
                                }
                            }
                            if (locales == null) {
                                defaults |= 4;
                                locales = ArrayUtils.asList(new Locale[]{
                                        Zone.localeOf(Zone.Denmark), Zone.localeOf(Zone.UnitedStatesOfAmerica)});
                            }
                            // The locale picked for the store is appended to the list handed to
                            // the new state, even if the list already contains it.
                            Locale appLocale = AppStartup.pickLocale(protectedState, locales);

                            Object[] currencyCodes = (Object[]) AbstractConverter.getValueFor(caps, SessionKeys.StringArrayKeyH);
                            List currencies = null;
                            if (currencyCodes != null) {
                                ArrayList<Currency> currencyArrayList = new ArrayList<>(currencyCodes.length);
                                for (Object element : currencyCodes) {
                                    try {
                                        // Unknown or non-string currency codes are skipped. With
                                        // none left, two fixed currencies are used and bit 0x10 is
                                        // set.
                                        Currency currency = CurrencyLookup.findByCode((String) element);
                                        if (currency != null) {
                                            currencyArrayList.add(currency);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (!currencyArrayList.isEmpty()) {
                                    currencies = currencyArrayList;
                                }
                            }
                            if (currencies == null) {
                                defaults |= 0x10;
                                currencies = ArrayUtils.asList(new Currency[]{
                                        Zone.Denmark.getCurrency(), CurrencyLookup.requireByCode("EUR")});
                            }
                            Zone storeZone;
                            Currency bundleCurrency;
                            // The store's zone currency is appended later, and only when it is not
                            // already in the list.
                            if (protectedState != null && (storeZone = protectedState.currency) != null) {
                                bundleCurrency = storeZone.getCurrency();
                            } else {
                                bundleCurrency = null;
                            }

                            Object[] cardTypeNames = (Object[]) AbstractConverter.getValueFor(caps, SessionKeys.StringArrayKeyM);
                            ArrayList cardTypes = null;
                            if (cardTypeNames != null) {
                                ArrayList<CardType> cardTypeList = new ArrayList<>(cardTypeNames.length);
                                for (Object element : cardTypeNames) {
                                    try {
                                        String it = (String) element;
                                        cardTypeList.add((CardType) ServiceCache.INSTANCE.lookup(CardType.class, it));
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (!cardTypeList.isEmpty()) {
                                    cardTypes = cardTypeList;
                                }
                            }
                            Collection allCardTypes;
                            // Missing or unresolvable card types give an empty list, and bit 0x20
                            // is set only from level10 on.
                            if (cardTypes == null) {
                                if (protocolVersion.compareVersion(targetVersion0) >= 0) {
                                    defaults |= 0x20;
                                }
                                allCardTypes = list;
                            } else {
                                allCardTypes = cardTypes;
                            }

                            int[] channelValues = (int[]) AbstractConverter.getValueFor(caps, SessionKeys.IntArrayKeyL);
                            Set channels;
                            // An explicit empty array means no channels and is not treated as a
                            // default. One value gives a singleton set; more values give an
                            // insertion-ordered set without repeats, so [100, 200, 100] becomes
                            // {100, 200}.
                            if (channelValues != null) {
                                int length = channelValues.length;
                                if (length != 0) {
                                    if (length != 1) {
                                        channels = new LinkedHashSet<>(MathUtil.mapCapacity(channelValues.length));
                                        for (int value : channelValues) {
                                            channels.add(value);
                                        }
                                    } else {
                                        channels = SingletonSets.of(channelValues[0]);
                                    }
                                } else {
                                    channels = Collections.emptySet();
                                }
                            } else {
                                // Without the array, level10 and later get an empty set and bit
                                // 0x40. Older versions get 100, plus 110 from level7 on and 200
                                // from level5 on, and no bit is set.
                                if (protocolVersion.compareVersion(targetVersion0) >= 0) {
                                    defaults |= 0x40;
                                }
                                channels = new LinkedHashSet<>();
                                if (protocolVersion.compareVersion(targetVersion0) < 0) {
                                    channels.add(100);
                                    if (protocolVersion.compareVersion(CashboxUtils.level7) >= 0) {
                                        channels.add(110);
                                    }
                                    if (protocolVersion.compareVersion(targetVersion1) >= 0) {
                                        channels.add(200);
                                    }
                                }
                            }

                            PersistableBundle modeBundle = (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyN);
                            Iterable modeKeys;
                            Map modes;
                            // A missing mode bundle, or one without a key set, gives an empty map,
                            // with bit 0x80 set only from level10 on.
                            if (modeBundle == null || (modeKeys = modeBundle.keySet()) == null) {
                                if (protocolVersion.compareVersion(targetVersion0) >= 0) {
                                    defaults |= 0x80;
                                }
                                modes = Collections.emptyMap();
                            } else {
                                ArrayList entries = new ArrayList<>();
                                Iterator iterator = modeKeys.iterator();
                                while (iterator.hasNext()) {
                                    // Each key must be a base-10 protocol code. The protocol's
                                    // minor value picks the registry: 10 selects the local one and
                                    // 20 the remote one. Any other value, or a key that does not
                                    // parse, is skipped.
                                    String key = (String) iterator.next();
                                    app.options.TransactionHandler dispatcher = config.getClient().getDispatcher();
                                    Integer protocolCode;
                                    if (key != null) {
                                        try {
                                            AbstractConverter.checkRadix(10);
                                            protocolCode = Integer.parseInt(key, 10);
                                        } catch (Throwable e) {
                                            protocolCode = null;
                                        }
                                    } else {
                                        protocolCode = null;
                                    }
                                    ProtocolVersion protocol = protocolCode != null ? MessageUtils.protocolOf(protocolCode) : null;
                                    PaymentClient client = dispatcher.client;
                                    Integer channel = protocol != null ? Integer.valueOf(protocol.minor) : null;
                                    TypeRegistry registry;
                                    if (channel != null && channel.intValue() == 10) {
                                        registry = client.localRegistry();
                                    } else if (channel == null || channel.intValue() != 20) {
                                        registry = null;
                                    } else {
                                        registry = (RemoteRequestRouter) client.remoteRegistry.getValue();
                                    }
                                    Class type = registry != null ? registry.typeFor(protocol) : null;
                                    Pair entry = null;
                                    if (type != null) {
                                        Availability mode;
                                        try {
                                            String value = modeBundle.getString(key);
                                            // The stored text is matched to an Availability
                                            // constant after upper-casing, so case does not
                                            // matter. Keys with no registered type, or with no
                                            // matching constant, are dropped.
                                            mode = value != null ? Availability.valueOf(value.toUpperCase(Locale.ROOT)) : null;
                                        } catch (Throwable e) {
                                            mode = null;
                                        }
                                        if (mode != null) {
                                            entry = new Pair(type, mode);
                                        }
                                    }
                                    if (entry != null) {
                                        entries.add(entry);
                                    }
                                }
                                modes = MathUtil.toMap(entries);
                            }

                            TypedName account = AppUtils.readCardInfo(
                                    (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyC),
                                    defaultIdentifier, config.getLogger());
                            Keyed terminal = AppUtils.readMerchantInfo(
                                    (PersistableBundle) AbstractConverter.getValueFor(caps, SessionKeys.BundleKeyD),
                                    protocolVersion, config.getLogger());
                            Long timeoutValue = (Long) AbstractConverter.getValueFor(caps, SessionKeys.LongKeyP);
                            // The session timeout defaults to 600000 ms, which is ten minutes.
                            long timeout = timeoutValue != null ? timeoutValue.longValue() : 600000L;
                            PaymentClient client = config.getClient();
                            // Gateway entries are sorted into a TreeSet using ItemComparator(2),
                            // so entries the comparator ranks as equal collapse into one.
                            TreeSet sortedKeys = new TreeSet<>(new ItemComparator(2));
                            CollectionUtils.toCollection(gatewayNames, sortedKeys);
                            List allLocales = appLocale == null ? locales : CollectionUtils.plus((List) locales, appLocale);
                            List allCurrencies = bundleCurrency != null && !currencies.contains(bundleCurrency)
                                    ? CollectionUtils.plus((List) currencies, bundleCurrency) : currencies;
                            newState = new Capabilities(client, sessionId, protocolVersion, authInfo, persistCapabilities,
                                    persistSecrets, account, terminal, defaultIdentifier, protectedState, timeout, defaults,
                                    sortedKeys, secrets, builtinEntry, managedKeys, allLocales, allCurrencies, allCardTypes,
                                    channels, modes);
                        } catch (Throwable error) {
                            // Any exception while reading leaves newState null. The merge then
                            // keeps an existing state, or no state is produced on first use.
                            newState = null;
                        }
                    }

                    // Merge with the previous capabilities, keeping earlier values where new ones are defaults
                    if (oldState != null) {
                        // The merged flags start from the old flags. For each defaultable part, if
                        // the new state has the bit, the old value is used only when the old state
                        // has the bit too, and otherwise the new value is used. If the new state
                        // lacks the bit, the bit is cleared and the new value is used, so each of
                        // these bits survives only when both states carry it.
                        if (newState != null) {
                            Store store = newState.store;
                            int flags = oldState.flags;

                            Capabilities typesSource;
                            if (newState.hasFlag(1)) {
                                typesSource = oldState.hasFlag(1) ? oldState : newState;
                            } else {
                                flags &= ~1;
                                typesSource = newState;
                            }
                            Set types = (Set) typesSource.aliases;

                            Capabilities brandsSource;
                            if (newState.hasFlag(2)) {
                                brandsSource = oldState.hasFlag(2) ? oldState : newState;
                            } else {
                                flags &= ~2;
                                brandsSource = newState;
                            }
                            Collection brands = (Collection) brandsSource.propertyIndex.values();

                            Capabilities codesSource;
                            if (newState.hasFlag(8)) {
                                codesSource = oldState.hasFlag(8) ? oldState : newState;
                            } else {
                                flags &= ~8;
                                codesSource = newState;
                            }
                            Set codes = (Set) codesSource.enabled;

                            Capabilities localesSource;
                            if (newState.hasFlag(4)) {
                                localesSource = oldState.hasFlag(4) ? oldState : newState;
                            } else {
                                flags &= ~4;
                                localesSource = newState;
                            }
                            Set locales = (Set) localesSource.excluded;

                            Capabilities channelsSource;
                            if (newState.hasFlag(64)) {
                                channelsSource = oldState.hasFlag(64) ? oldState : newState;
                            } else {
                                flags &= ~0x40;
                                channelsSource = newState;
                            }
                            Set channels = (Set) channelsSource.allowed;

                            Capabilities currenciesSource;
                            if (newState.hasFlag(16)) {
                                currenciesSource = oldState.hasFlag(16) ? oldState : newState;
                            } else {
                                flags &= ~0x10;
                                currenciesSource = newState;
                            }
                            Set currencies = (Set) currenciesSource.required;

                            Capabilities cardTypesSource;
                            if (newState.hasFlag(32)) {
                                cardTypesSource = oldState.hasFlag(32) ? oldState : newState;
                            } else {
                                flags &= ~0x20;
                                cardTypesSource = newState;
                            }
                            Set cardTypes = (Set) cardTypesSource.extras;

                            Capabilities modesSource;
                            if (newState.hasFlag(128)) {
                                modesSource = oldState.hasFlag(128) ? oldState : newState;
                            } else {
                                flags &= ~0x80;
                                modesSource = newState;
                            }
                            LinkedHashMap modes = modesSource.ruleMap;

                            // The selected code is looked up by equality in the merged codes,
                            // using the new state's code name, or the old one when the new one is
                            // null. No match leaves it null.
                            CodeName selected = null;
                            Iterator iterator = codes.iterator();
                            while (iterator.hasNext()) {
                                Object element = iterator.next();
                                CodeName selectedCode = newState.codeName;
                                if (selectedCode == null) {
                                    selectedCode = oldState.codeName;
                                }
                                if (ObjectUtils.equal((CodeName) element, selectedCode)) {
                                    selected = (CodeName) element;
                                    break;
                                }
                            }

                            // A new store replaces the old one and clears bit 0x100 unless the new
                            // state has that bit. With no new store, the old store and its bit are
                            // kept.
                            if (store != null) {
                                if (!newState.hasFlag(256)) {
                                    flags &= ~0x100;
                                }
                            } else {
                                store = oldState.store;
                            }
                            Zone zone;
                            Currency storeCurrency;
                            if (store != null && (zone = store.currency) != null) {
                                storeCurrency = zone.getCurrency();
                            } else {
                                storeCurrency = null;
                            }
                            Locale storeLocale = AppStartup.pickLocale(store, locales);
                            PaymentClient client = newState.client;
                            String newSessionId = newState.name;
                            VersionNumber version = newState.versionNumber;
                            RemoteIdentity identity = newState.session;
                            Boolean newPersistCapabilities = newState.fallbackAllowed;
                            // Nullable values fall back to the old state when the new one lacks
                            // them, while the timeout always comes from the new state.
                            Boolean persistCapabilities = newPersistCapabilities == null ? oldState.fallbackAllowed : newPersistCapabilities;
                            Boolean newPersistSecrets = newState.pinned;
                            Boolean persistSecrets = newPersistSecrets == null ? oldState.pinned : newPersistSecrets;
                            billing.TypedName newAccount = newState.typedName;
                            billing.TypedName account = newAccount == null ? oldState.typedName : newAccount;
                            app.receipt.layout.Keyed newTerminal = newState.keyed;
                            app.receipt.layout.Keyed terminal = newTerminal == null ? oldState.keyed : newTerminal;
                            String newIdentifier = newState.tag;
                            String identifier = newIdentifier == null ? oldState.tag : newIdentifier;
                            long timeout = newState.ttl;
                            if (storeLocale != null) {
                                // The store locale and currency are added as insertion-ordered
                                // sets, so a value that is already present is not added twice.
                                LinkedHashSet merged = new LinkedHashSet<>(MathUtil.mapCapacity(locales.size() + 1));
                                merged.addAll((Collection) locales);
                                merged.add(storeLocale);
                                locales = merged;
                            }
                            if (storeCurrency != null && !currencies.contains(storeCurrency)) {
                                LinkedHashSet merged = new LinkedHashSet<>(MathUtil.mapCapacity(currencies.size() + 1));
                                merged.addAll((Collection) currencies);
                                merged.add(storeCurrency);
                                currencies = merged;
                            }
                            newState = new Capabilities(client, newSessionId, version, identity, persistCapabilities,
                                    persistSecrets, account, terminal, identifier, store, timeout, flags, types, brands,
                                    selected, codes, locales, currencies, cardTypes, channels, modes);
                            // A rebuilt state equal to the old one is swapped back to the old
                            // instance, so the update is reported as unchanged.
                            if (newState.equals(oldState)) {
                                newState = oldState;
                            }
                        } else {
                            // When parsing was skipped or failed, the previous state stays as it
                            // was.
                            newState = oldState;
                        }
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // A change clears the new state's cached readiness and stamps createdAt before
                    // the state becomes currentState.
                    if (!ObjectUtils.equal(oldState, newState)) {
                        if (newState != null) {
                            newState.cachedState = null;
                            newState.createdAt = currentTimeMillis;
                        }
                        this.currentState = newState;
                        ScheduledRequest oldReadiness = oldState != null ? oldState.getCachedState() : null;
                        // The new readiness is read only when the old state had one; otherwise
                        // both are null and readiness counts as unchanged.
                        ScheduledRequest newReadiness = oldReadiness != null && newState != null ? newState.getCachedState() : null;
                        boolean sameReadiness = ObjectUtils.equal(oldReadiness, newReadiness);
                        DelegatingLogger channel = connector.sessionFactory;
                        int level;
                        // The change is logged at level 4 when the new state is strict and its
                        // readiness either did not change or is not a non-urgent one; otherwise it
                        // is logged at level 5.
                        if (newState != null && newState.strict
                                && (sameReadiness || !(newReadiness != null && !newReadiness.urgent))) {
                            level = 4;
                        } else {
                            level = 5;
                        }
                        if (channel != null) {
                            Logger2 logger = channel.delegate;
                            if (logger.isLoggable(level)) {
                                LogRecord2 record;
                                if (!sameReadiness) {
                                    record = logger.format("Capabilities and readiness updated: %s -> %s", newState, newReadiness);
                                } else {
                                    record = logger.format("Capabilities: %s", newState);
                                }
                                if (record != null) {
                                    channel.emit(logger.getTag(), level, record);
                                } else if (record != null) {
                                    channel.post(level, record, logger.getTag());
                                }
                            }
                        }
                        return new Pair(newState, Boolean.TRUE);
                    }
                    // Even without a change, the cached state is cleared and createdAt is refreshed,
                    // so the state counts as recently confirmed.
                    if (oldState != null) {
                        oldState.cachedState = null;
                        oldState.createdAt = currentTimeMillis;
                    }
                    return new Pair(oldState, Boolean.FALSE);
                }
            }
            // A message that carried no capability update leaves the current state in place and
            // reports no change.
            return new Pair(this.currentState, Boolean.FALSE);
        }
        return new Pair(null, Boolean.FALSE);
    }

    /**
     * Returns the remote service component for the current endpoint, using the same package rules
     * as createAuthInfo; a blank package name throws IllegalArgumentException.
     */
    public final ComponentName getServiceComponent() {
        AppIdentifier endpoint = getEndpoint();
        String packageName = endpoint.packageName;
        String suffix = endpoint.suffix;
        if (TextUtils2.isBlank(packageName)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String trimmedPackage = TextUtils2.trim(packageName).toString();
        String trimmedSuffix;
        if (suffix == null || (trimmedSuffix = TextUtils2.trim(suffix).toString()) == null) {
            trimmedSuffix = "";
        }
        String servicePackage = aavax.xml.stream.a_2.h(trimmedPackage,
                !TextUtils2.isBlank(trimmedSuffix) ? eu.elnerex.mapi.opi.ch.a_2.g(".", suffix) : trimmedSuffix);
        return new ComponentName(servicePackage, "io.softpay.ServerService");
    }

    /**
     * Prefers the app identifier inside the current capabilities' identity and falls back to the
     * endpoint given at construction. Once capabilities with an identifier are accepted, the
     * service component, auth lookups and toString all follow it.
     */
    public final AppIdentifier getEndpoint() {
        Capabilities state = this.currentState;
        if (state != null) {
            AppIdentifier configEndpoint = state.session.appIdentifier;
            if (configEndpoint != null) {
                return configEndpoint;
            }
        }
        return this.defaultEndpoint;
    }

}
