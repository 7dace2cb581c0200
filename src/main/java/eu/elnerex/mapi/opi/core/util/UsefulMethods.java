/*
 * Static null-check helpers. coalesce returns the first non-null argument and throws
 * IllegalStateException when there is none, including when it gets no arguments at all.
 * unmodifiableList returns a read-only view of a non-null list and passes null through unchanged.
 */
package eu.elnerex.mapi.opi.core.util;

import java.util.Collections;
import java.util.List;

/**
 * Small null-checking and collection helpers.
 */
public class UsefulMethods {
    public static <T> T coalesce(T... ts) {
        for (T t : ts)
            if (notNull(t))
                return t;

        throw new IllegalStateException("No non-null object found");
    }

    public static boolean notAnEmptyString(String text) {
        return notNull(text) && !text.isEmpty();
    }

    public static boolean notNull(Object object) {
        return !isNull(object);
    }

    public static <T> List<T> unmodifiableList(List<T> l) {
        if (notNull(l)) {
            return Collections.unmodifiableList(l);
        }
        return null;
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
