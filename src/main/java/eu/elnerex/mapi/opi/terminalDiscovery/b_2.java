package eu.elnerex.mapi.opi.terminalDiscovery;

import java.util.function.Predicate;

/**
 * The filter predicate under the short name that BackgroundTask uses; FilterPredicate holds the
 * filters and decides by kind.
 */
public final class b_2 implements Predicate {
    public final FilterPredicate predicate;

    public b_2(int kind, Object target) {
        this.predicate = new FilterPredicate(kind, target);
    }

    public final boolean test(Object item) {
        return this.predicate.test(item);
    }
}
