/*
 * Maps the name of each PromptPhase constant to that constant. ServiceCache returns the constant
 * when a PromptPhaseHolder name is known, and otherwise builds this wrapper around the name.
 */
package app.connection;

import app.receipt.layout.PromptPhase;
import app.receipt.layout.PromptPhaseHolder;

import collect.MathUtil;

import java.util.LinkedHashMap;

public final class AuthModeCache extends CachedValue implements PromptPhaseHolder {

    public static final LinkedHashMap byName;

    static {
        PromptPhase[] modes = PromptPhase.values();
        // Whatever capacityFor returns, the map starts with at least 16 buckets.
        int capacity = Math.max(16, MathUtil.capacityFor(modes.length));
        LinkedHashMap query = new LinkedHashMap(capacity);
        for (PromptPhase mode : modes) {
            query.put(mode.name(), mode);
        }
        byName = query;
    }

    public AuthModeCache(String name) {
        super(name);
    }
}
