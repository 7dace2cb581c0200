package formats;

import app.helper.DbUtility;
import app.payment.OutputFormat;

/**
 * The output formats an outcome can be resolved into.
 */
public final class Formats {
    /** PersistableBundle. */
    public static final OutputFormat BUNDLE = DbUtility.pool0;
    /** CSV line. */
    public static final OutputFormat INDEXED_STRING = DbUtility.pool1;
    /** JSON text. */
    public static final OutputFormat STRING = DbUtility.pool2;
    /** The full description. */
    public static final OutputFormat SUMMARY = DbUtility.pool3;
    /** The short title, or the full description with details. */
    public static final OutputFormat DESCRIPTION = DbUtility.pool4;

    private Formats() {
    }
}
