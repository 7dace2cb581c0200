package common;

import app.helper.DbUtility;
import app.payment.OutputFormat;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Output formats of the JSON and bundle writers, and small text helpers for them.
 */
public final class Helpers {
    /** JSON text output. */
    public static final OutputFormat JSON = DbUtility.pool2;
    /** PersistableBundle output. */
    public static final OutputFormat BUNDLE = DbUtility.pool0;

    private Helpers() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The ids as text: the elements of a collection or array joined by commas, any other value
     * as its text; null for null or no ids.
     */
    public static String idsToString(Object ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(id);
            }
        } else if (ids.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(ids); i++) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append(Array.get(ids, i));
            }
        } else {
            builder.append(ids);
        }
        return builder.length() == 0 ? null : builder.toString();
    }
}
