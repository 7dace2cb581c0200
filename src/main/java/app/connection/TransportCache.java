/*
 * Indexes AuthMethod constants by name for ServiceCache lookups of CommandStep, which falls back
 * to a TransportCache wrapper for names that match no constant.
 */
package app.connection;

import app.payment.AuthMethod;
import app.payment.CommandStep;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class TransportCache extends CachedValue implements CommandStep {

    public static final LinkedHashMap byName;

    static {
        AuthMethod[] steps = AuthMethod.values();
        // The map starts with at least 16 buckets.
        int capacity = Math.max(16, MathUtil.capacityFor(steps.length));
        LinkedHashMap query = new LinkedHashMap(capacity);
        for (AuthMethod step : steps) {
            query.put(step.name(), step);
        }
        byName = query;
    }

    public TransportCache(String name) {
        super(name);
    }
}
