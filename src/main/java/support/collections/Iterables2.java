package support.collections;

import java.util.Collection;
import java.util.Objects;

/**
 * Queries on iterables.
 */
public final class Iterables2 {
    private Iterables2() {
    }

    /** True when the iterable holds an element equal to the value. */
    public static boolean contains(Iterable iterable, Object value) {
        if (iterable instanceof Collection) {
            return ((Collection) iterable).contains(value);
        }
        for (Object element : iterable) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }
}
