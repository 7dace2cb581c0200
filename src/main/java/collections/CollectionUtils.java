package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small helpers for collections.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** The size of a collection, 10 for other iterables (a capacity to start with). */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    public static int size(Iterable iterable) {
        return sizeOrDefault(iterable);
    }

    public static int copy(Iterable iterable) {
        return sizeOrDefault(iterable);
    }

    /** A new list of the list's elements and then the element. */
    public static List plus(List list, Object element) {
        ArrayList result = new ArrayList(list.size() + 1);
        result.addAll(list);
        result.add(element);
        return result;
    }

    public static int toList(Iterable iterable) {
        return sizeOrDefault(iterable);
    }

    public static Collection toCollection(Iterable iterable, Collection target) {
        for (Object element : iterable) {
            target.add(element);
        }
        return target;
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static void throwOverflow() {
        throw new ArithmeticException("Count overflow has happened.");
    }
}
