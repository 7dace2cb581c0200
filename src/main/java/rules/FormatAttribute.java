/*
 * Carries a field's format text under the name "format" at priority 160, printed as the inherited
 * text, "=" and the value.
 */
package rules;

import text.util.StringUtils;

/**
 * Format of a field's value.
 */
public final class FormatAttribute extends Attribute2 {

    public final String value;

    public FormatAttribute(String value) {
        super("format",160,0);
        this.value = value;
    }

    @Override
    public String toString() {
        return StringUtils.concat(super.toString(),"=",value);
    }
}
