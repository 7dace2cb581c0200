package app.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CFF DICT: its entries by operator name, with typed reads of the first operand or of all
 * operands.
 */
public final class ThreadNamer {
    public final Map<String, FeatureVersion> entries = new HashMap<>();

    public FeatureVersion getEntry(String name) {
        return entries.get(name);
    }

    /** All operands of the entry, or null when it is missing. */
    public List<Number> getArray(String name) {
        FeatureVersion entry = entries.get(name);
        return entry != null ? entry.operands : null;
    }

    /** The first operand of the entry, or defaultValue when it is missing or has none. */
    public Number getNumber(String name, Number defaultValue) {
        FeatureVersion entry = entries.get(name);
        if (entry == null || entry.operands == null || entry.operands.isEmpty()) {
            return defaultValue;
        }
        return entry.operands.get(0);
    }

    /** True when the entry's first operand is 1; false when it is missing. */
    public Boolean getBoolean(String name) {
        Number value = getNumber(name, null);
        return value != null && value.intValue() == 1;
    }
}
