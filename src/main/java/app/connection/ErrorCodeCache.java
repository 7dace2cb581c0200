/*
 * Indexes CardholderVerification constants by name for ServiceCache. When a
 * CardholderVerificationHolder name matches no constant, ServiceCache builds an ErrorCodeCache
 * wrapper instead.
 */
package app.connection;

import app.receipt.layout.CardholderVerification;
import app.receipt.layout.CardholderVerificationHolder;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class ErrorCodeCache extends CachedValue implements CardholderVerificationHolder {

    public static final LinkedHashMap byName;

    static {
        CardholderVerification[] codes = CardholderVerification.values();
        int capacity = Math.max(16, MathUtil.capacityFor(codes.length));
        LinkedHashMap query = new LinkedHashMap(capacity);
        for (CardholderVerification code : codes) {
            query.put(code.name(), code);
        }
        // byName is assigned only after every constant is in. Because LinkedHashMap keeps
        // insertion order, iteration follows the order of values().
        byName = query;
    }

    public ErrorCodeCache(String name) {
        super(name);
    }
}
