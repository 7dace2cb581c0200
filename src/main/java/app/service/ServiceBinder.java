package app.service;

import app.core.TypedHolder;
import app.data.TimedValue;

/**
 * The binding side of a service connection as the bind watchdog (DispatchTask6, default kind)
 * reads it: state holds the intent of the bind in progress, isBusy tells whether a connection came
 * up for it, and deliver reports a failed bind to its callbacks. ServiceManager is the binder.
 */
public abstract class ServiceBinder {
    public final ServiceConfig config;
    public final TimedValue state;

    protected ServiceBinder(ServiceConfig config, TimedValue state) {
        this.config = config;
        this.state = state;
    }

    public abstract boolean isBusy();

    public abstract Object deliver(TypedHolder callbacks, ConnectionException error);
}
