package base;

import functions.Callable;
import support.functions.Thunk;

/**
 * A value computed by its initializer on first use, once, under a lock (the given one or this
 * holder), and then kept.
 */
public final class ClientLifecycle implements LazyValue {
    private static final Object UNSET = new Object();

    /** A Callable or a Thunk. */
    private Object initializer;
    private volatile Object value = UNSET;
    private final Object lock;

    public ClientLifecycle(Object initializer, Object lock) {
        this.initializer = initializer;
        this.lock = lock != null ? lock : this;
    }

    @Override
    public Object getValue() {
        Object v = value;
        if (v != UNSET) {
            return v;
        }
        synchronized (lock) {
            if (value == UNSET) {
                value = initializer instanceof Thunk ? ((Thunk) initializer).invoke() : ((Callable) initializer).call();
                initializer = null;
            }
            return value;
        }
    }

    public boolean isInitialized() {
        return value != UNSET;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
