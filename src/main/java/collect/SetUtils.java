/*
 * Returns a set's element count; a null set throws NullPointerException.
 */
package collect;

import java.util.Set;

/**
 * Set helpers.
 */
public final class SetUtils {

    private SetUtils() {
    }

    public static int sizeOf(Set<?> set) {
        return set.size();
    }
}
