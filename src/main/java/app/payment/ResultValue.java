package app.payment;

import app.dispatch.DefaultProvider;

/**
 * A checked result value together with the provider that supplies defaults for its type. EMPTY
 * marks the absence of a value.
 */
public final class ResultValue {
    public static final Object EMPTY = new Object();

    public final Object value;
    public final DefaultProvider provider;

    public ResultValue(Object value, DefaultProvider provider) {
        this.value = value;
        this.provider = provider;
    }
}
