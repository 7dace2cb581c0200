/*
 * Indexes Acquirer constants by name for ServiceCache lookups of Labeled, which falls back to a
 * SecurityLevelCache wrapper for names that match no constant.
 */
package app.connection;

import app.receipt.layout.Acquirer;
import app.receipt.layout.Labeled;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class SecurityLevelCache extends CachedValue implements Labeled {

    public static final LinkedHashMap byName;

    static {
        Acquirer[] values = Acquirer.values();
        // The map starts with at least 16 buckets.
        int capacity = Math.max(16, MathUtil.capacityFor(values.length));
        LinkedHashMap query = new LinkedHashMap(capacity);
        for (Acquirer acquirer : values) {
            query.put(acquirer.name(), acquirer);
        }
        byName = query;
    }

    public SecurityLevelCache(String name) {
        super(name);
    }
}
