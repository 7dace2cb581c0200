/*
 * Builds a payment client from one ClientOptions. The constructor copies and normalizes the
 * options: it copies the flags array, fills in device info, raises validation to at least PARTIAL
 * and starts a handler thread when none is supplied. Collaborators are created lazily by
 * LazyProvider instances whose index picks what each one builds. Session, dispatcher and router
 * share this client as their source, and the router lazy backs three fields. disposeClient first
 * collects pending requests from the dispatcher and the router. It then closes the resources whose
 * bits are set in the given scope, logs the outcome and disposes the logger last.
 */
package app.dispatch;

import app.connection.ClientConnector;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;

import app.bundle.RemoteRequestRouter;
import app.data.NamedHandle;
import app.data.ServerTimestamp;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import logger.Logger2;
import logger.LogFactory;
import logging.AttributeProvider;
import app.log2.DelegatingLogger;
import app.log2.LogContext;
import app.log3.LogRecord2;
import app.options.TransactionHandler;
import app.payment.ClientCallback;
import app.payment.ClientOptions;
import app.payment.Environment2;
import app.payment.ErrorHandler;
import app.payment.FailureHandler;
import app.payment.CustomerDisplayDevice;
import app.payment.OutputFormat;
import app.payment.RequestHandler;
import app.payment.ValidationLevel;
import app.payment.Verbosity;
import app.receipt.layout.Identifier;
import app.receipt.layout.RouteSpec;
import app.receipt.layout.Zone;
import app.report.CommonHelper;
import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client built from one ClientOptions. It keeps a normalized copy of the options and lazily built
 * collaborators, and as an AttributeProvider it adds descriptor, environment and integrator entries to
 * log records.
 */
public final class PaymentClient implements AttributeProvider {

    /**
     * The normalized copy built in the constructor, not the caller's ClientOptions; every later
     * lookup reads this copy.
     */
    public final ClientOptions config;

    public final TaskGroup requester;

    /**
     * Built on first getValue() by LazyProvider index 0; getSession() casts its value to
     * ClientManager.
     */
    public final base.SynchronizedLazy sessionState;

    /**
     * Built on first getValue() by LazyProvider index 4 and read as the TransactionHandler that
     * also serves both registry methods.
     */
    public final base.SynchronizedLazy dispatcherLazy;

    /**
     * Built on first getValue() by LazyProvider index 1; disposeClient reads it as the
     * RemoteRequestRouter.
     */
    public final base.SynchronizedLazy statsLazy;

    /** The remote request router's lazy under the name CommonHelper reads. */
    public final base.SynchronizedLazy services;
    /** The remote request router, looked up as the registry of remote request types. */
    public final base.SynchronizedLazy remoteRegistry;

    /**
     * Lazy from LazyProvider index 2 in PUBLICATION mode, unlike the SynchronizedLazy
     * collaborators; getLogger() unwraps it through a LogFactory.
     */
    public final Object primaryLogger;

    public final Object secondaryLogger;

    public ServerTimestamp listener;

    public Long pendingId;

    public PaymentClient(ClientOptions config) {
        super();
        RouteSpec routeSpec = config.config;
        Application app = config.application;
        String packageName = routeSpec.packageName;
        String appLabel = routeSpec.appLabel;
        int[] flags = routeSpec.flags;
        // Copies the flags so that later changes to the caller's array cannot reach this client's
        // spec.
        flags = Arrays.copyOf(flags, flags.length);
        // The identifier in the copied spec gets device info from the application; describe()
        // later reads its platform name from it.
        Identifier identifier = CashboxUtils.fillDeviceInfo(routeSpec.identifier, app);
        Environment2 mode = routeSpec.mode;
        List targets = routeSpec.targets;
        String suffix = routeSpec.suffix;
        RouteSpec copiedSpec = new RouteSpec(packageName, appLabel, flags, identifier, mode, targets, suffix);
        CustomerDisplayDevice marker;
        // A CustomerDisplayDevice is created only when the caller supplied a service handler, and
        // it is passed to the new options.
        if (config.serviceHandler != null) {
            marker = new CustomerDisplayDevice();
        } else {
            marker = null;
        }

        Handler handler = config.handler;
        if (handler == null) {
            // Without a supplied handler the client runs on its own daemon thread.
            boolean sandbox = config.sandboxEnabled;
            // The thread is a daemon, so it does not keep the process alive. The LooperHandler
            // built on it carries the sandbox flag.
            CloseableHandlerThread thread = new CloseableHandlerThread("acme-thread", 5);
            thread.setDaemon(true);
            thread.start();
            handler = new LooperHandler(thread, sandbox);
        }

        boolean sandboxEnabled = config.sandboxEnabled;
        ValidationLevel validationLevel = config.validationLevel;
        Verbosity retryLevel = config.retryLevel;
        ComponentName componentName = config.componentName;
        FailureHandler failureHandler = CashboxUtils.findTypeRef(config, true);
        RequestHandler requestHandler = CashboxUtils.findResolver(config, config, true);
        RequestHandler fallbackHandler = CashboxUtils.findResolver(config, config, false);
        FailureHandler fallbackFailure = CashboxUtils.findTypeRef(config, false);
        if (fallbackFailure instanceof ErrorHandler) {
            ErrorHandler fallbackErrorFailure = (ErrorHandler) fallbackFailure;
        }

        Application application = config.application;
        Boolean enabledFlag = config.enabledFlag;
        // Validation is never weaker than PARTIAL.
        if (validationLevel.compareTo(ValidationLevel.PARTIAL) >= 0) {
            validationLevel = validationLevel;
        } else {
            // compareTo on an enum follows declaration order, so any ValidationLevel declared
            // before PARTIAL is replaced by PARTIAL.
            validationLevel = ValidationLevel.PARTIAL;
        }

        long timeout = config.timeout;
        Long maxRetries = config.maxRetries;
        // Only the primary failure handler and request handler found above go into the options
        // that this client keeps.
        ClientOptions options = new ClientOptions(application, copiedSpec, componentName, handler,
                marker, failureHandler, requestHandler, retryLevel, validationLevel,
                enabledFlag, timeout, maxRetries, sandboxEnabled);
        this.config = options;

        LazyProvider loggerProvider = new LazyProvider(this, 2);
        base.LazyMode publication = base.LazyMode.PUBLICATION;
        primaryLogger = AppUtils.createLazyByMode(publication, loggerProvider);
        secondaryLogger = AppUtils.createLazyByMode(publication, new LazyProvider(this, 3));

        GlyphMatrix matrix = new GlyphMatrix();
        Object lock = new Object();
        // The request group gets its own lock object, wrapped under the name "req", so it shares
        // no lock with other clients.
        NamedHandle handle = new NamedHandle(lock, "req");
        requester = new TaskGroup(this, matrix, handle, null, null);

        LazyProvider sessionProvider = new LazyProvider(this, 0);
        sessionState = new base.SynchronizedLazy(sessionProvider, null);

        LazyProvider dispatcherProvider = new LazyProvider(this, 4);
        dispatcherLazy = new base.SynchronizedLazy(dispatcherProvider, null);

        LazyProvider statsProvider = new LazyProvider(this, 1);
        statsLazy = new base.SynchronizedLazy(statsProvider, null);
        // All three router fields point at one lazy, so the router is built at most once,
        // whichever field is read first.
        remoteRegistry = statsLazy;
        services = statsLazy;
    }

    /**
     * Returns the first candidate that is an instance of clazz. The order is the request channel's
     * owner, then the options' request handler, then its failure handler, then the options
     * themselves. When ctx is null or its channel has no owner, the result is null without looking
     * at the options. An owner that fails the test but is a FallbackTarget also ends the search
     * with null. For example, an owner of another type that is not a FallbackTarget lets a
     * matching request handler be returned.
     */
    public final ClientCallback findComponent(JobRequest ctx, Class clazz) {
        ErrorHandler handler;
        if (ctx != null) {
            handler = ctx.channel.owner;
        } else {
            handler = null;
        }

        if (handler == null) {
            return null;
        }

        ErrorHandler errorHandler = (ErrorHandler) handler;
        ClientCallback delegate = null;
        boolean matchesErr = clazz.isInstance(errorHandler);
        if (matchesErr) {
            delegate = (ClientCallback) errorHandler;
        }

        if (delegate != null) {
            return delegate;
        }

        boolean hasFallback = handler instanceof FallbackTarget;
        if (hasFallback) {
            return null;
        }

        ClientOptions options = this.config;
        RequestHandler requestHandler = options.requestHandler;
        boolean matches = clazz.isInstance(requestHandler);
        if (matches) {
            delegate = (ClientCallback) requestHandler;
        }

        if (delegate != null) {
            return delegate;
        }

        ClientCallback fallback = null;
        matches = clazz.isInstance(fallback);
        if (matches) {
            delegate = fallback;
        }

        if (delegate != null) {
            return delegate;
        }

        FailureHandler failureHandler = options.failureHandler;
        matches = clazz.isInstance(failureHandler);
        if (matches) {
            delegate = (ClientCallback) failureHandler;
        }

        if (delegate != null) {
            return delegate;
        }

        matches = clazz.isInstance(options);
        if (matches) {
            return (ClientCallback) (Object) options;
        }

        return null;
    }

    /**
     * The first call on any of the four session accessors builds the ClientManager through
     * sessionState; later calls return the same value.
     */
    public final ClientManager getSession() {
        return (ClientManager) this.sessionState.getValue();
    }

    public final ClientManager getManager() {
        return getSession();
    }

    public final ClientManager getClientManager() {
        return getSession();
    }

    public final ClientManager clientManager() {
        return getSession();
    }

    /**
     * Pending requests are gathered from the dispatcher and the router before anything is closed,
     * so the returned list shows the requests still open at disposal. Each closeIfFlagged call
     * closes one resource only if its bit is in scope and it is Closeable. The bits are 4 for the
     * failure handler, 2 for the request handler, 32 for the route spec, 1 for the handler and 16
     * for the service handler. For example, scope 3 closes only the handler and the request
     * handler, and scope 0 closes nothing.
     */
    public final ArrayList disposeClient(int scope) {
        ArrayList pendingList = new ArrayList();
        ((TransactionHandler) this.dispatcherLazy.getValue()).collectPending(pendingList);

        RemoteRequestRouter router = (RemoteRequestRouter) this.statsLazy.getValue();
        router.collectPending(pendingList);

        ClientOptions options = this.config;
        FailureHandler failureHandler = options.failureHandler;
        closeIfFlagged(failureHandler, scope, 4);

        RequestHandler requestHandler = options.requestHandler;
        closeIfFlagged(requestHandler, scope, 2);

        RouteSpec routeSpec = options.config;
        closeIfFlagged(routeSpec, scope, 32);

        // An empty list logs a plain disposal message at level 4; otherwise the pending list is
        // logged at level 5 with the client and spec.
        if (pendingList.isEmpty()) {
            DelegatingLogger logger = getLogger();
            if (logger != null) {
                Logger2 coreLog = logger.delegate;
                boolean enabled = coreLog.isEnabled(4);
                if (enabled) {
                    Object client = this;
                    Object spec = routeSpec;
                    logging.LogRecord2 record = coreLog.createRecord(
                            "Disposed client: %s -> %s", client, spec);
                    if (record != null) {
                        logger.endSpan(coreLog.getTag(), 4, record);
                    } else if (record != null) {
                        logger.logObject(4, record, coreLog.getTag());
                    }
                }
            }
        } else {
            DelegatingLogger logger = getLogger();
            Object client = this;
            Object spec = routeSpec;
            Object[] args = new Object[]{pendingList, client, spec};
            logger.delegate.logAt(5, "Disposed client with pending requests: %s -> %s: %s", args);
        }

        // Calls the session accessor and discards the result; this builds the session if no
        // earlier call has.
        getSession();

        Handler handler = options.handler;
        closeIfFlagged(handler, scope, 1);

        closeIfFlagged(options.serviceHandler, scope, 16);

        closeIfFlagged(null, scope, 8);

        DelegatingLogger logger = getLogger();
        // The logger is disposed last, so the messages about closed resources above are still
        // written through it.
        logger.delegate.dispose();

        return pendingList;
    }

    @Override
    public final Map describe(LogContext context, LogRecord2 record) {
        AppSwitchInfo state = this.getSession().getState();
        Locale locale = null;
        Object descriptor = null;
        if (state != null) {
            OutputFormat format = DbUtility.pool2;
            Zone zone = CommonHelper.toCountry(null);
            if (zone != null) {
                locale = Zone.localeOf(zone);
                descriptor = locale;
            }

            descriptor = (String) state.resolveInternal(CashboxUtils.withLocale(format, locale), false, null, null, null);
        }

        util.pair.Pair[] pairs = new util.pair.Pair[3];
        pairs[0] = new util.pair.Pair("client-descriptor", descriptor);
        ClientOptions client = this.config;
        String environment = CashboxUtils.getPlatformName(client.config.identifier);
        pairs[1] = new util.pair.Pair("client-environment", environment);
        pairs[2] = new util.pair.Pair("client-integrator", client.config.packageName);
        return cb.v.X(pairs);
    }

    // Closes the resource only when all bits of type are set in flags; close errors are ignored.
    public final void closeIfFlagged(Object client, int flags, int type) {
        int offset;
        if (flags != 0 && type != 0) {
            // Masking checks that every bit of type is set: flags 3 and type 2 give 3 & 2 = 2,
            // which equals type, so the resource is closed. Flags 1 and type 2 give 0, so nothing
            // happens.
            offset = type & flags;
            if (type == offset) {
                boolean canClose = client instanceof Closeable;
                Closeable closeable;
                if (canClose) {
                    closeable = (Closeable) client;
                } else {
                    closeable = null;
                }

                if (closeable != null) {
                    // The catch also covers the level-3 log after close, so a logging failure is
                    // swallowed just like a close failure.
                    try {
                        closeable.close();
                        DelegatingLogger logger = getLogger();
                        if (logger != null) {
                            Logger2 coreLog = logger.delegate;
                            boolean enabled = coreLog.isEnabled(3);
                            if (enabled) {
                                logging.LogRecord2 record = coreLog.createRecord("Closed: %s -> %s",
                                        closeable, this);
                                if (record != null) {
                                    logger.endSpan(coreLog.getTag(), 3, record);
                                    return;
                                } else if (record != null) {
                                    logger.logObject(3, record, coreLog.getTag());
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * The primary lazy yields a LogFactory whose getLogger() returns the logger. The secondary lazy yields
     * the logger directly.
     */
    public final DelegatingLogger getLogger() {
        LogFactory logger = (LogFactory) ((base.LazyValue) primaryLogger).getValue();
        DelegatingLogger delegator = (DelegatingLogger) logger.getLogger();
        return delegator;
    }

    public final DelegatingLogger getSecondaryLogger() {
        return (DelegatingLogger) ((base.LazyValue) this.secondaryLogger).getValue();
    }

    /**
     * The connector of this client, kept in ClientConnector.instance and built anew when none is
     * kept or the kept one belongs to another client.
     */
    public final ClientConnector connector() {
        // Holding ClientConnector.lock makes the check and the replacement one step. If client B
        // builds a connector after client A, the stored connector belongs to B. A's next call then
        // builds a new one and replaces B's.
        synchronized (ClientConnector.lock) {
            ClientConnector current = ClientConnector.instance;
            if (current == null || current.host != this) {
                current = new ClientConnector(this, null);
                ClientConnector.instance = current;
            }
            return current;
        }
    }

    /** The registry of local request types: the transaction handler. */
    public final TypeRegistry localRegistry() {
        return getDispatcher();
    }

    /** The registry of the action types: the transaction handler. */
    public final TransactionHandler actionRegistry() {
        return getDispatcher();
    }

    public final TransactionHandler getDispatcher() {
        return (TransactionHandler) this.dispatcherLazy.getValue();
    }

    @Override
    public final String toString() {
        // The description holds the spec suffix and the environment mode, with ANY shown as null,
        // plus the session's stale flag. Reading that flag builds the session if it does not exist
        // yet.
        Object[] parts = new Object[2];
        RouteSpec routeSpec = this.config.config;
        String suffix = routeSpec.suffix;
        parts[0] = suffix;
        Environment2 mode = routeSpec.mode;
        Environment2 any = Environment2.ANY;
        if (mode == any) {
            parts[1] = null;
        } else {
            parts[1] = mode;
        }

        return AbstractConverter.describeObject(this, "Client", parts, this.getSession().isStale());
    }

}
