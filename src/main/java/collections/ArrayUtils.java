package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collections made from arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The elements in array order, without duplicates. */
    public static <T> Set<T> toSet(T[] array) {
        return new LinkedHashSet<>(Arrays.asList(array));
    }

    /** A fixed-size list view of array. */
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    /** A fixed-size list view of array. */
    public static <T> List<T> listOf(T[] array) {
        return Arrays.asList(array);
    }

    /** A new, changeable list with the elements of array. */
    public static <T> List<T> toList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    /** Whether array holds an element equal to element. */
    public static <T> boolean contains(T element, T[] array) {
        for (T item : array) {
            if (item == null ? element == null : item.equals(element)) {
                return true;
            }
        }
        return false;
    }
}
