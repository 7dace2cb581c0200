/*
 * Indexes TransactionType constants by name for ServiceCache lookups of Named, which falls back to
 * a ProtocolCache wrapper for names that match no constant.
 */
package app.connection;

import app.payment.Named;
import app.payment.TransactionType;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class ProtocolCache extends CachedValue implements Named {

    public static final LinkedHashMap byName;

    static {
        TransactionType[] values = TransactionType.values();
        // The map starts with at least 16 buckets.
        int capacity = Math.max(16, MathUtil.capacityFor(values.length));
        LinkedHashMap query = new LinkedHashMap(capacity);
        for (TransactionType type : values) {
            query.put(type.name(), type);
        }
        byName = query;
    }

    public ProtocolCache(String name) {
        super(name);
    }
}
