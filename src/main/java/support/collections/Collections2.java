/*
 * Static helpers over java.util collections, mostly thin wrappers: lookups defer to each
 * collection's own contains, copies build fresh ArrayList or LinkedList instances, and toList
 * fills a new list through copyInto. No state is kept, so the methods may be called in any order.
 */
package support.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers for collections and arrays: lookups, copies and joining to text.
 */
public final class Collections2 {
    /**
     * Private so the class is used only through its static methods.
     */
    private Collections2() {
    }

    public static boolean contains(Collection collection, Object element) {
        return collection.contains(element);
    }

    /**
     * Arrays.asList views the array without copying it, and List.contains matches a null element
     * against null entries.
     */
    public static boolean contains(Object[] array, Object element) {
        return Arrays.asList(array).contains(element);
    }

    public static boolean containsVersion(Collection versions, Object version) {
        return versions.contains(version);
    }

    public static boolean containsVersion(Object[] versions, Object version) {
        return contains(versions, version);
    }

    public static List copyOf(Collection collection) {
        return new ArrayList(collection);
    }

    /**
     * Adds in the source's iteration order and returns the same target it was given, so the
     * caller's collection is changed in place rather than copied.
     */
    public static Collection copyInto(Iterable source, Collection target) {
        for (Object element : source) {
            target.add(element);
        }
        return target;
    }

    public static Object first(Iterable iterable) {
        Iterator it = iterable.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        return it.next();
    }

    /**
     * A null result means either an empty iterable or a null first element; callers cannot tell
     * which.
     */
    public static Object firstOrNull(Iterable iterable) {
        Iterator it = iterable.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Reads index size - 1, so a size of 3 reads index 2; the empty check keeps get from being
     * called with -1.
     */
    public static Object lastOf(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(list.size() - 1);
    }

    /** The only element; fails when there is none or more than one. */
    public static Object single(Iterable iterable) {
        // Reads at most two elements, so a long or endless iterable is not walked to its end.
        Iterator it = iterable.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        Object element = it.next();
        if (it.hasNext()) {
            throw new IllegalArgumentException("Collection has more than one element.");
        }
        return element;
    }

    public static int sizeOrDefault(Iterable iterable) {
        // A Collection reports its real size; any other iterable gets a fixed 10 without being
        // walked.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    public static List toList(Iterable iterable) {
        return (List) copyInto(iterable, new ArrayList());
    }

    public static LinkedList toLinkedList(Collection collection) {
        return new LinkedList(collection);
    }

    /**
     * The elements' texts (through transform, a jb.l, when given) between prefix and postfix,
     * joined by the separator; a null prefix or postfix is left out. The flags are unused.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int flags) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        int count = 0;
        for (Object element : iterable) {
            // The count check puts the separator only between elements, so [1, 2, 3] with ", ",
            // "[" and "]" gives "[1, 2, 3]"; a null separator joins the elements directly.
            if (count > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(transform instanceof jb.l ? ((jb.l) transform).e(element) : element);
            count++;
        }
        if (postfix != null) {
            sb.append(postfix);
        }
        return sb.toString();
    }

    /** The elements in their natural order. */
    public static List ordered(List list) {
        // Sorting a copy leaves the caller's list as it was; elements that are not mutually
        // Comparable make sort throw.
        ArrayList sorted = new ArrayList(list);
        java.util.Collections.sort(sorted);
        return sorted;
    }

    public static ArrayList toArrayList(Collection collection) {
        return new ArrayList(collection);
    }
}
