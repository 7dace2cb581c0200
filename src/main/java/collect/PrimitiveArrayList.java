package collect;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A fixed-size list view of a primitive array: kind 0 byte, 1 short, 2 int, 3 long, 4 double, 5
 * boolean. Elements are boxed when read; changes to the array show through.
 */
public final class PrimitiveArrayList extends AbstractList implements RandomAccess {
    public final int kind;
    public final Object array;

    public PrimitiveArrayList(int kind, Object array) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public Object get(int index) {
        return Array.get(array, index);
    }

    @Override
    public int size() {
        return Array.getLength(array);
    }
}
