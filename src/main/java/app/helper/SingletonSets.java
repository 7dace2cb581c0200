package app.helper;

import java.util.Collections;
import java.util.Set;

/**
 * Sets of one element.
 */
public final class SingletonSets {

    private SingletonSets() {
    }

    /** An unmodifiable set holding only element. */
    public static <T> Set<T> of(T element) {
        return Collections.singleton(element);
    }
}
