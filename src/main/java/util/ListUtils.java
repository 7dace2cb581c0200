package util;

import java.util.List;

/**
 * List helpers.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /** The item at the given position counted from the end: 1 is the last one. */
    public static Object getItem(List list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }
}
