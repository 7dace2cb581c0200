package model;

import java.util.regex.Pattern;

import rules.Condition2;
import rules.PatternMatcher;

/**
 * Builds the conditions of receipt layout patterns.
 */
public final class Conditions {
    private Conditions() {
    }

    /** True when the tested value contains a match of the regular expression. */
    public static Condition2 matching(String regex) {
        return new PatternMatcher(Pattern.compile(regex), null, false);
    }
}
