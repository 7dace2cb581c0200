package rules;

import app.barcode.BarcodeEncoder;

/**
 * Blanks the current property or group when a condition holds: the opposite of
 * ExcludeAttribute, which blanks it when the condition fails.
 */
public final class RegexMatcher extends Attribute2 {
    public final Condition2 condition;

    public RegexMatcher(Condition2 condition) {
        // Priority 12, one above exclude's 11.
        super("unless", 12, 0);
        this.condition = condition;
    }

    // fields combined with mode 2 (OR)
    public RegexMatcher(String... fields) {
        this(BarcodeEncoder.createAlternation("\\d", 2, false, (String[]) fields));
    }

    public RegexMatcher(String name, String value) {
        this(BarcodeEncoder.newPatternNode(name, value, false));
    }

    @Override
    public String toString() {
        return super.toString() + "=" + condition;
    }
}
