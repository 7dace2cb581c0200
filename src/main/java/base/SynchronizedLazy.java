package base;

import functions.Callable;

/**
 * A lazy value whose initializer runs once, under a lock: the given lock object, or the lazy
 * value itself when none is given.
 */
public final class SynchronizedLazy implements LazyValue {

    private Callable initializer;
    private volatile Object value = UninitializedValue.INSTANCE;
    private final Object lock;

    public SynchronizedLazy(Callable initializer, Object lock) {
        this.initializer = initializer;
        this.lock = lock != null ? lock : this;
    }

    @Override
    public Object getValue() {
        Object v = value;
        if (v != UninitializedValue.INSTANCE) {
            return v;
        }
        synchronized (lock) {
            v = value;
            if (v == UninitializedValue.INSTANCE) {
                v = initializer.call();
                value = v;
                initializer = null;
            }
            return v;
        }
    }

    private boolean isInitialized() {
        return value != UninitializedValue.INSTANCE;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
