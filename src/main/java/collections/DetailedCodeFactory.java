package collections;

import app.dispatch.ActionResult;
import functions.Factory;
import support.types.ObjectUtils;

/**
 * Decides for an error record's formatter whether a code name is worth printing. Kind 2 looks at
 * the detailed code: its name is printed only when there is one and it says more than the bare
 * number of the record's sub code.
 */
public final class DetailedCodeFactory implements Factory {
    public final int kind;
    public final ActionResult record;

    public DetailedCodeFactory(int kind, ActionResult record) {
        this.kind = kind;
        this.record = record;
    }

    @Override
    public Object create(Object name) {
        return name != null && !ObjectUtils.isEqual(name, String.valueOf(record.getSubCode()));
    }
}
