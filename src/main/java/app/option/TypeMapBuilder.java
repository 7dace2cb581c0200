package app.option;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A registry of options that values can be put into. Each option maps its priorities to the value
 * stored under each.
 */
public final class TypeMapBuilder extends OptionRegistry {

    public TypeMapBuilder(TreeMap options) {
        super(options);
    }

    /** Stores value for option under the OPTIONAL priority, replacing any value stored there. */
    @SuppressWarnings("unchecked")
    public final void put(Option option, Object value) {
        Map values = (Map) this.options.get(option);
        if (values == null) {
            values = new EnumMap(TypeKeyPriority.class);
            this.options.put(option, values);
        }
        values.put(TypeKeyPriority.OPTIONAL, value);
    }
}
