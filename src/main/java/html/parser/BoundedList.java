/*
 * An ArrayList that records a maximum size. hasRoom reports whether the current size is below that
 * maximum, but adding elements does not check it.
 */
package html.parser;

import java.util.ArrayList;

public final class BoundedList<E> extends ArrayList<E> {
    public final int maxSize;

    public BoundedList(int initialCapacity, int maxSize) {
        super(initialCapacity);
        this.maxSize = maxSize;
    }

    public final boolean hasRoom() {
        return this.size() < this.maxSize;
    }


}
