/*
 * Builds, once at class load, an insertion-ordered map from each TransactionStatus name to its
 * constant, for lookup by name.
 */
package app.connection;

import receipt.EnumLookup;
import app.receipt.layout.TransactionStatus;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class EnumByName extends CachedValue implements EnumLookup {
    public static final LinkedHashMap byName;

    static {
        LinkedHashMap statuses;

        TransactionStatus[] values = TransactionStatus.values();
        int cap = MathUtil.expectedCapacity(values.length);
        // The capacity never drops below 16, however few statuses exist.
        if (cap < 16) cap = 16;
        LinkedHashMap map = new LinkedHashMap(cap);
        for (TransactionStatus status : values) {
            map.put(status.name(), status);
        }
        statuses = map;
        byName = statuses;
    }

    public EnumByName(String label) {
        super(label);
    }
}
