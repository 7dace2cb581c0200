package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists and sets built from arrays.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> asList(T[] elements) {
        return Arrays.asList(elements);
    }

    public static List<Character> asList(char[] elements) {
        List<Character> list = new ArrayList<>(elements.length);
        for (char c : elements) {
            list.add(c);
        }
        return list;
    }

    /** A new list of the elements; an empty array gives the empty list. */
    public static <T> List<T> toList(T[] elements) {
        if (elements.length == 0) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <T> List<T> ofElements(T[] elements) {
        return toList(elements);
    }

    /** A set of the elements in their order; an empty array gives the empty set. */
    public static <T> Set<T> setOf(T[] elements) {
        if (elements.length == 0) {
            return Collections.emptySet();
        }
        return toSet(elements);
    }

    /** A new insertion-ordered set of the elements. */
    public static <T> LinkedHashSet<T> toSet(T[] elements) {
        LinkedHashSet<T> set = new LinkedHashSet<>(Math.max(16, (int) (elements.length / 0.75f) + 1));
        Collections.addAll(set, elements);
        return set;
    }

    /** Adds all elements to the collection and returns it. */
    public static <T, C extends Collection<? super T>> C toCollection(T[] elements, C collection) {
        Collections.addAll(collection, elements);
        return collection;
    }

    public static <T> boolean addAll(Collection<? super T> collection, T[] elements) {
        return Collections.addAll(collection, elements);
    }

    public static <T> boolean addAll(Collection<? super T> collection, Iterable<? extends T> elements) {
        boolean changed = false;
        for (T element : elements) {
            changed |= collection.add(element);
        }
        return changed;
    }

    /** A new list of the elements that are not null. */
    public static <T> ArrayList<T> filterNotNull(T[] elements) {
        ArrayList<T> list = new ArrayList<>();
        for (T element : elements) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }
}
