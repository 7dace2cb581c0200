package base;

import functions.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A lazy value that several threads may compute at the same time; the first result stored wins
 * and every caller gets that one. initializer and value are set by the creator; value starts as
 * UninitializedValue.INSTANCE.
 */
public final class SafePublicationLazy implements LazyValue {

    public volatile Callable initializer;
    public volatile Object value;
    private final AtomicReference<Object> published = new AtomicReference<>();

    @Override
    public Object getValue() {
        Object v = value;
        if (v != UninitializedValue.INSTANCE) {
            return v;
        }
        Callable init = initializer;
        if (init != null) {

            Object computed = init.call();
            if (published.compareAndSet(null, new Object[]{computed})) {
                value = computed;
                initializer = null;
                return computed;
            }
        }
        Object[] box;
        while ((box = (Object[]) published.get()) == null) {
            Thread.yield();
        }
        value = box[0];
        return box[0];
    }

    @Override
    public String toString() {
        return value != UninitializedValue.INSTANCE ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
