/*
 * Value key made of a priority, a source location and a quiet flag. Equality needs all three, with
 * source compared by reference. toString shows only the priority, so keys that differ in source or
 * quiet print the same.
 */
package app.dispatch;

import java.util.Objects;

final public class RequestKey {
    public final int priority;
    public final app.payment.Location source;
    public final boolean quiet;
    // The same values under the names the request-key readers use.
    public final int id;
    public final app.payment.Location location;
    public final boolean marked;

    public RequestKey(int priority, app.payment.Location source, boolean quiet) {
        this.priority = priority;
        this.source = source;
        this.quiet = quiet;
        this.id = priority;
        this.location = source;
        this.marked = quiet;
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
        // Hashes the same three fields that equals compares.
        return Objects.hash(priority, this.source, quiet);
    }

    @Override
    public final String toString() {
        return String.valueOf(priority);
    }
}
