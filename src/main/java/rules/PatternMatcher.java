/*
 * Tests a value, or the text of a named field, against a regular expression, and falls back to
 * Regions.regionMatches when no pattern is set. Negation is only reported, not applied in matches.
 */
package rules;

import app.barcode.FieldMap;
import app.barcode.FieldValue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import text.Regions;

/**
 * Matches a pattern.
 */
public final class PatternMatcher implements Condition2 {

    public final String fieldName;

    public final Pattern pattern;

    public final boolean negated;

    public PatternMatcher(Pattern pattern, String fieldName, boolean negated) {
        this.pattern = pattern;
        this.fieldName = fieldName;
        this.negated = negated;
    }

    @Override
    public boolean isNegated() {
        return negated;
    }

    @Override
    public boolean matches(FieldMap values, String value) {
        String compared = value;
        if (fieldName != null) {
            // compare against the value of the named field
            FieldValue current = values.get(fieldName);
            // A missing field, or one without text, compares as the empty string.
            compared = current != null ? current.getValueText() : null;
            compared = compared != null ? compared : "";
        }
        if (pattern != null) {
            // find succeeds on a match anywhere in the text, not only on the whole text.
            Matcher matcher = pattern.matcher(compared);
            return matcher != null ? matcher.find() : Regions.regionMatches(compared,value,true);
        }
        return Regions.regionMatches(compared,value,true);
    }

    @Override
    public String toString() {
        // Example: field X, negated, no pattern prints "X!=this"; without a field only the pattern
        // prints.
        return fieldName == null ? String.valueOf(pattern) : fieldName + (negated ? "!=" : "=") + (pattern == null ? "this" : pattern);
    }
}
