package base;

import functions.Callable;

/**
 * A lazy value without any guard: for use from one thread only. initializer and value are set by
 * the creator; value starts as UninitializedValue.INSTANCE.
 */
public final class UnsafeLazy implements LazyValue {

    public Callable initializer;
    public Object value;

    @Override
    public Object getValue() {
        if (value == UninitializedValue.INSTANCE) {
            value = initializer.call();
            initializer = null;
        }
        return value;
    }

    @Override
    public String toString() {
        return value != UninitializedValue.INSTANCE ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
