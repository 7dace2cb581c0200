/*
 * Keeps a string value through CachedValue and, once at class load, builds BY_NAME, which maps
 * each TransactionType constant name to its constant in declaration order.
 */
package app.connection;

import app.receipt.layout.Described;
import app.receipt.layout.TransactionType;
import collect.MathUtil;

import java.util.LinkedHashMap;

public final class ErrorCodes extends CachedValue implements Described {

    // Transaction types keyed by their constant name.
    public static final LinkedHashMap BY_NAME;

    public ErrorCodes(String str) {
        super(str);
    }

    static {
        TransactionType[] transactionTypes = TransactionType.values();
        int capacity = MathUtil.mapCapacity(transactionTypes.length);
        // The map never starts below 16 buckets, whatever mapCapacity returns for a short constant
        // list.
        int initialCapacity = capacity < 16 ? 16 : capacity;
        LinkedHashMap map = new LinkedHashMap<>(initialCapacity);
        for (TransactionType transactionType : transactionTypes) {
            map.put(transactionType.name(), transactionType);
        }
        BY_NAME = map;
    }
}
