package cb;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A primitive array seen as a read-only list of its boxed values: kind 0 holds a byte[], kind 2
 * an int[], kind 3 a char[].
 */
public final class j_2 extends AbstractList implements RandomAccess {

    public final int kind;
    public final Object array;

    public j_2(int kind, Object array) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public int size() {
        switch (kind) {
            case 0:
                return ((byte[]) array).length;
            case 2:
                return ((int[]) array).length;
            default:
                return ((char[]) array).length;
        }
    }

    @Override
    public Object get(int index) {
        switch (kind) {
            case 0:
                return ((byte[]) array)[index];
            case 2:
                return ((int[]) array)[index];
            default:
                return ((char[]) array)[index];
        }
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }
}
