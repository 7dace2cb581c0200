/*
 * Names a variable under "var" at priority 900, rejecting an empty name or one in
 * ReceiptFields.reservedNames.
 */
package rules;

import text.util.StringUtils;
import app.barcode.ReceiptFields;
import text.TextUtils2;

/**
 * Use a variable.
 */
public final class VariableAttribute extends Attribute2 {
    public final String name;

    public VariableAttribute(String name) {
        super("var",900,0);
        this.name = name;
        if (TextUtils2.isEmpty(name)) {
            throw new IllegalArgumentException("var");
        }
        if (ReceiptFields.reservedNames.contains(name)) {
            // The message adds the offending name and ReceiptFields.instance as text.
            throw new IllegalArgumentException("var: "+name+" in "+ReceiptFields.instance);
        }
    }

    @Override
    public String toString() {
        return StringUtils.concat(super.toString(),"=",name);
    }
}
