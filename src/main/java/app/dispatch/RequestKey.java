package app.dispatch;

import java.util.Objects;

/**
 * Value key: equal when priority and quiet match and source is the same instance, consistent with
 * hashCode. toString shows only priority, so unequal keys can print alike.
 */
final public class RequestKey {
    public final int priority;
    public final app.payment.Location source;
    public final boolean quiet;

    public RequestKey(int priority, app.payment.Location source, boolean quiet) {
        this.priority = priority;
        this.source = source;
        this.quiet = quiet;
    }

    @Override
    public final boolean equals(Object $) {
        return ($ instanceof RequestKey)
            && ($ == this || (((RequestKey)$).priority == priority
            && ((RequestKey)$).quiet == quiet
            && ((RequestKey)$).source == source));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(priority, this.source, quiet);
    }

    @Override
    public final String toString() {
        return String.valueOf(priority);
    }
}
