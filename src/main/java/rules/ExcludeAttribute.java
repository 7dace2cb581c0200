package rules;

import app.barcode.BarcodeEncoder;

/**
 * Excludes the current property or group depending on a condition.
 */
public final class ExcludeAttribute extends Attribute2 {

    public final Condition2 condition;

    public ExcludeAttribute(Condition2 condition) {
        // Priority 11, one above remove's 10. The condition is stored as given.
        super("exclude",11,0);
        this.condition = condition;
    }

    // fields combined with mode 2 (OR)
    public ExcludeAttribute(String... fields) {
        this(BarcodeEncoder.createAlternation("\\d",2, false, (String[]) fields));
    }

    public ExcludeAttribute(String name, String value) {
        this(BarcodeEncoder.newPatternNode(name,value,false));
    }

    @Override
    public String toString() {
        return super.toString()+"="+condition;
    }
}
