package collect;

import java.util.Iterator;

/**
 * Iterates the boxed elements of a primitive array: kind 0 byte, 1 short, 2 int, 3 long, 4
 * double, 5 boolean.
 */
public final class PrimitiveArrayIterable implements Iterable {
    public final int kind;
    public final Object array;

    public PrimitiveArrayIterable(int kind, Object array) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public Iterator iterator() {
        return new PrimitiveArrayList(kind, array).iterator();
    }
}
