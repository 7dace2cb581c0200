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
}
