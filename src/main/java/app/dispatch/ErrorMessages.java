/*
 * Holds two message tables and, given a request code, chooses between formatting an error code
 * through a table and returning it as plain text.
 */
package app.dispatch;

import tables.MessageTable;
import app.report.CommonHelper;
import java.util.Arrays;

public final class ErrorMessages {
    public static final MessageTable LOG_FORMATTER;
    public static final MessageTable DEFAULT_FORMATTER;

    static {
        // Both tables are copied into arrays of exact length before being handed to MessageTable.
        Object[] defaults = {new ErrorMessages()};
        Object[] formatters = {CommonHelper.DEFAULT, CommonHelper.KIND_TEN, CommonHelper.KIND_FOURTEEN};
        LOG_FORMATTER = new MessageTable(Arrays.copyOf(formatters, 3));
        DEFAULT_FORMATTER = new MessageTable(Arrays.copyOf(defaults, 1));
    }

    public static String formatCode(Integer requestCode, Integer errorCode, boolean verbose) {
        // Only request code 800 with a null or non-negative error code bypasses the table. For
        // example, (800, 42) gives "42" and (800, null) gives null, while (700, 42) or (800, -1)
        // go to DEFAULT_FORMATTER.
        if (requestCode == null || requestCode != 800 || errorCode != null && errorCode < 0) {
            return DEFAULT_FORMATTER.format(errorCode, verbose);
        }
        return errorCode != null ? errorCode.toString() : null;
    }
}
