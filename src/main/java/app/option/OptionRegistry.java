/*
 * Holds a TreeMap of options, and shares one static ItemComparator built with 5.
 */
package app.option;

import app.handlers.ItemComparator;

import java.util.TreeMap;

public class OptionRegistry {

    public static final ItemComparator comparator = new ItemComparator(5);

    public final TreeMap options;

    static {
        new TreeMap<>(comparator);
    }

    public OptionRegistry(final TreeMap options) {
        // Stores the caller's map reference as given.
        this.options = options;
    }
}
