package rules;

import app.barcode.FieldMap;

/**
 * Any kind of condition to be checked on the field map.
 */
public interface Condition2 {

    /**
     * value is the text under test; fields gives access to named fields.
     */
    public boolean matches(FieldMap fields, String value);

    public boolean isNegated();

    /** What matches must give for the condition to hold: true unless the condition is negated. */
    default boolean expected() {
        return !isNegated();
    }
}
