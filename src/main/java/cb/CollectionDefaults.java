/*
 * Holds one shared read-only empty set; adding to EMPTY throws UnsupportedOperationException.
 */
package cb;

import java.util.Collections;
import java.util.Set;

/**
 * Shared empty collections (read-only).
 */
public final class CollectionDefaults {
    public static final Set EMPTY = Collections.emptySet();

    private CollectionDefaults() {
    }
}
