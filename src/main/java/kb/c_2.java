package kb;

import java.util.Collection;

/** Null-safe equality, parameter checks and collection-to-array copies. */
public final class c_2 {

    private c_2() {
    }

    /** Equality where two nulls are equal. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Fails with a NullPointerException naming the parameter when the value is null. */
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** The elements of the collection, in its iteration order, in a new array. */
    public static Object[] g(Collection<?> collection) {
        Object[] result = new Object[collection.size()];
        int i = 0;
        for (Object item : collection) {
            result[i++] = item;
        }
        return result;
    }

    /**
     * The elements of the collection in the given array when it is large enough (the slot after
     * the last element is set to null), else in a new array of the same component type.
     */
    @SuppressWarnings("unchecked")
    public static Object[] h(Collection<?> collection, Object[] array) {
        int size = collection.size();
        Object[] result = array.length >= size ? array
                : (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
        int i = 0;
        for (Object item : collection) {
            result[i++] = item;
        }
        if (result.length > size) {
            result[size] = null;
        }
        return result;
    }
}
