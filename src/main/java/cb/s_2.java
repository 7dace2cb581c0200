/*
 * Provides one empty read-only list, e; the private constructor keeps it the only instance.
 */
package cb;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared empty list. */
public final class s_2 extends AbstractList implements RandomAccess, Serializable {

    public static final s_2 e = new s_2();

    private s_2() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object get(int index) {
        // Every index fails, since size is always 0.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }
}
