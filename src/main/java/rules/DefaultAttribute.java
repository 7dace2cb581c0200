/*
 * Carries a field's default text as an attribute named "default" at priority 100, printed as the
 * inherited text, "=" and the value.
 */
package rules;

import text.util.StringUtils;

/**
 * Default value of a field.
 */
public final class DefaultAttribute extends Attribute2 {
    public final String value;

    public DefaultAttribute(String value) {
        super("default",100,0);
        this.value = value;
    }

    @Override
    public String toString() {
        return StringUtils.concat(super.toString(),"=",value);
    }
}
