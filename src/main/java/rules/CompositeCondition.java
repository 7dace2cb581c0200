/*
 * Evaluates its conditions in insertion order and stops early: OR stops at the first match, and
 * any other mode stops at the first miss.
 */
package rules;

import support.collections.Collections2;
import java.util.LinkedHashSet;
import app.barcode.FieldMap;

/**
 * Combines several conditions with AND (mode 1) or OR (mode 2).
 */
public final class CompositeCondition implements Condition2 {

    public final LinkedHashSet conditions;

    public final int mode;

    public CompositeCondition(int mode, LinkedHashSet conditions) {
        this.mode = mode;
        this.conditions = conditions;
    }

    @Override
    public boolean isNegated() {
        // Negation comes from the last condition in insertion order only.
        return ((Condition2) Collections2.lastOf(new java.util.ArrayList(conditions))).isNegated();
    }

    @Override
    public boolean matches(FieldMap valueMap, String value) {
        // Stays false when there are no conditions, so an empty set never matches.
        boolean seen = false;
        for (Object condition : conditions) {
            seen = ((Condition2) condition).matches(valueMap, value);
            // Example: AND over results true, false, true returns false at the second; OR over
            // false, true returns true at the second.
            if (mode == 2 ? seen : !seen) {
                return seen;
            }
        }
        return seen;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String str;
        switch(mode) {
            case 1: str = "AND"; break;
            case 2: str = "OR"; break;
            default: str = "null"; break;
        }
        return result.append(str).append(":").append(conditions).toString();
    }
}
