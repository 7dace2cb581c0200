package text.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks on values of any kind. Empty means a null value, or a text, collection,
 * map or array without elements.
 */
public abstract class ValueChecks {

    public static final String[] EMPTY_STRINGS = new String[0];

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isAbsent(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    public static boolean notNull(Object value) {
        return value != null;
    }

    public static boolean isSet(Object value) {
        return value != null;
    }

    public static boolean isPresent(Object value) {
        return value != null;
    }

    /** A value that is neither null nor empty. */
    public static boolean hasValue(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Null, empty, or a text of only whitespace. */
    public static boolean checkNullOrEmptyOrBlank(Object value) {
        if (value instanceof CharSequence) {
            return isBlank((CharSequence) value);
        }
        return isEmpty(value);
    }

    /** Null, empty, or only whitespace. */
    public static boolean isBlank(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
