package collect;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * Lists backed by arrays, so an array can be handed on as a List without copying.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** A fixed-size list view of array. */
    @SafeVarargs
    public static <T> List<T> asList(T... array) {
        return Arrays.asList(array);
    }

    /** A fixed-size list view of a char array; set writes through to the array. */
    public static List<Character> asCharList(final char[] array) {
        return new CharList(array);
    }

    private static final class CharList extends AbstractList<Character> implements RandomAccess {
        private final char[] array;

        CharList(char[] array) {
            this.array = array;
        }

        @Override
        public Character get(int index) {
            return array[index];
        }

        @Override
        public Character set(int index, Character element) {
            char old = array[index];
            array[index] = element;
            return old;
        }

        @Override
        public int size() {
            return array.length;
        }
    }
}
