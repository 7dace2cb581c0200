package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The constraints of one view in a constraint set, as read from XML: the view id, the attributes of
 * its Layout, Transform, Motion and PropertySet tags (by attribute name), and its custom
 * attributes. override marks an entry that only overrides the attributes it names.
 */
public final class ConstraintEntry {

    /** The attributes of one tag of a constraint, by name. */
    public static class Section {
        public final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        public void fillFromAttributes(Context context, AttributeSet attributes) {
            for (int index = 0; index < attributes.getAttributeCount(); index++) {
                values.put(attributes.getAttributeName(index), attributes.getAttributeValue(index));
            }
        }
    }

    /** The layout tag, which also tells barriers (helperType 1) and guidelines apart. */
    public static final class Layout extends Section {
        public int helperType = -1;
        public boolean isGuideline;
    }

    public int viewId = -1;
    public final boolean override;
    public final Layout layout = new Layout();
    public final Section transform = new Section();
    public final Section motion = new Section();
    public final Section propertySet = new Section();
    public final HashMap<String, Object> customAttributes = new HashMap<>();

    public ConstraintEntry(boolean override) {
        this.override = override;
    }
}
