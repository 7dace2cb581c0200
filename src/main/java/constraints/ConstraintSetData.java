package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * A constraint set read from XML: the constraint of each view, by view id.
 */
public final class ConstraintSetData {
    public final HashMap<Integer, ConstraintEntry> constraints = new HashMap<>();

    /**
     * A constraint from the attributes of a Constraint, Barrier, Guideline or ConstraintOverride
     * tag: its view id (android:id or id) and all its attributes as the layout attributes.
     */
    public static ConstraintEntry fillFromAttributeList(Context context, AttributeSet attributes, boolean override) {
        ConstraintEntry entry = new ConstraintEntry(override);
        for (int index = 0; index < attributes.getAttributeCount(); index++) {
            if ("id".equals(attributes.getAttributeName(index))) {
                entry.viewId = attributes.getAttributeResourceValue(index, -1);
            }
        }
        entry.layout.fillFromAttributes(context, attributes);
        return entry;
    }
}
