package app.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.dispatch.DispatchTask6;
import app.dispatch.MainDispatcher;
import binding.BinderState;

import java.util.LinkedList;

import app.connection.ClientConnection;
import app.connection.ClientConnector;
import app.connection.ServiceConnectionCallback;
import app.core.TypedHolder;
import app.data.FixedTimedValue;
import app.data.MutableTimedValue;
import app.data.Named;
import driver.DriverSession;
import logger.Logger2;
import payment.driver.ComponentGate;
import util.pair.Pair;

/**
 * Binds a client connector to the payment service. The service component is resolved through the
 * config's ComponentFinder; each bind gets a ServiceConnectionHandler, kept in cache while it is
 * the current binding. bindRequest holds the time of the last bind request and intent the intent
 * it bound.
 */
public final class ServiceManager extends ServiceBinder implements Named, ConnectionRecord {
    public final ClientConnector connector;
    public final String name;
    public final Logger2 logger;
    public final MutableTimedValue bindRequest = new MutableTimedValue();
    public final MutableTimedValue intent;
    public final MutableTimedValue cache = new MutableTimedValue();
    public final DriverSession driver = new DriverSession();
    public final ComponentGate gate = new ComponentGate(this);
    /** State 1 while a bind is in place, 0 otherwise; component is the one the last bind was started for. */
    public final BinderState binder = new BinderState();

    public ServiceManager(ServiceConfig config, ClientConnector connector) {
        super(config, new MutableTimedValue());
        this.intent = (MutableTimedValue) this.state;
        this.connector = connector;
        this.name = config.processName;
        this.logger = config.logger;
    }

    /** The connection of the current binding, or null when nothing is connected. */
    public static ClientConnection getCurrent(ServiceManager manager) {
        ServiceConnectionHandler handler = (ServiceConnectionHandler) manager.cache.getValue();
        return handler == null ? null : handler.getCurrentConnection();
    }

    public final boolean isAvailable() {
        ServiceConnectionHandler handler = (ServiceConnectionHandler) cache.getValue();
        return handler != null && !handler.isExpired() && handler.getCurrentConnection() != null;
    }

    /** A connection came up for the current binding. */
    @Override
    public final boolean isBusy() {
        return isAvailable();
    }

    /** The bind watchdog's failure goes to the callbacks like any bind without a service object. */
    @Override
    public final Object deliver(TypedHolder callbacks, ConnectionException error) {
        return createFallback(callbacks, error);
    }

    public final String describe() {
        return name + "=" + cache.getValue();
    }

    @Override
    public final String getName() {
        return name;
    }

    /** A failure as (message, exception); any other reason as its text. */
    public final Pair resolveMessage(Object reason, Boolean withText) {
        if (reason instanceof Exception) {
            Exception failure = (Exception) reason;
            String message = failure.getMessage();
            if (message == null && Boolean.TRUE.equals(withText)) {
                message = failure.getClass().getName();
            }
            return new Pair(message, failure);
        }
        return new Pair(String.valueOf(reason), null);
    }

    /** The binding ends for the given reason (a failure, a message or a token). */
    public final void notifyChange(Object reason) {
        if (logger != null && logger.isLoggable(4)) {
            logger.log(4, "service binding released: %s: %s", reason, this);
        }
        release(reason);
    }

    /** Binds anew because of the given failure or key and returns the binding as it is now. */
    public final FixedTimedValue fetch(TypedHolder callbacks, Object scopeKey) {
        release(scopeKey);
        driver.startRefresh(scopeKey);
        refresh(callbacks, true);
        synchronized (cache.lock) {
            return new FixedTimedValue(cache.time, cache.value);
        }
    }

    /**
     * Starts a bind to the first service component found, unless a live binding exists and force
     * is not set. Without a component, or when the system refuses the bind, the callback hears of
     * the failure.
     */
    public final void refresh(TypedHolder callbacks, boolean force) {
        ServiceConnectionHandler current = (ServiceConnectionHandler) cache.getValue();
        if (!force && current != null && !current.isExpired()) {
            return;
        }
        ServiceConnectionCallback callback = (ServiceConnectionCallback) callbacks.first;
        LinkedList intents = config.queue.finder.resolveIntents();
        if (intents.isEmpty()) {
            if (callback != null) {
                callback.onConnectionResult(null, null, new IllegalStateException("no service found: " + name));
            }
            return;
        }
        Intent target = (Intent) intents.getFirst();
        synchronized (binder) {
            binder.component = target.getComponent();
        }
        ServiceConnectionHandler handler = new ServiceConnectionHandler(this, callbacks);
        MutableTimedValue.touch(intent, target);
        MutableTimedValue.touch(bindRequest, Long.valueOf(System.currentTimeMillis()));
        Application application = config.getApplication();
        boolean bound;
        try {
            bound = application.bindService(target, handler, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (bound) {
            synchronized (binder) {
                binder.state = 1;
            }
            cache.reset(false);
            MutableTimedValue.touch(cache, handler);
            // A bind that brings no connection within the timeout is reported as unusable.
            MainDispatcher.create(config.timeoutMillis, logger, "bind", new DispatchTask6(7, this, target, callbacks));
        } else if (callback != null) {
            callback.onConnectionResult(target.getComponent(), null, new IllegalStateException("cannot bind: " + target));
        }
    }

    /** A binding that got no service object ends with its failure reported to the callback. */
    public final Object createFallback(TypedHolder callbacks, ConnectionException error) {
        ServiceConnectionCallback callback = (ServiceConnectionCallback) callbacks.first;
        if (callback != null) {
            callback.onConnectionResult(error.component, null, error);
        }
        return error;
    }

    /** Unbinds the current binding, if any. */
    public final void release(Object reason) {
        ServiceConnectionHandler handler;
        synchronized (cache.lock) {
            handler = (ServiceConnectionHandler) cache.value;
            cache.reset(false);
        }
        synchronized (binder) {
            binder.state = 0;
        }
        // A watchdog still pending for this binding finds no intent and stays quiet.
        intent.reset(false);
        if (handler == null) {
            return;
        }
        handler.bound = true;
        try {
            config.getApplication().unbindService(handler);
        } catch (IllegalArgumentException e) {
            // the system had already dropped the binding
        }
        ComponentName boundName;
        synchronized (gate) {
            boundName = gate.boundName;
            gate.boundName = null;
            gate.pendingName = null;
        }
        if (logger != null && logger.isLoggable(4)) {
            logger.log(4, "unbound %s: %s", boundName, reason);
        }
    }

    @Override
    public final String toString() {
        return "ServiceManager[" + describe() + "]";
    }
}
