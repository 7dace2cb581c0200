package util;

import app.files2.Utility;

/** Amount texts for print forms. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** The amount rounded to cents with two decimals, e.g. 12.5 gives "12.50". */
    public static String formatCurrency(double amount) {
        return Utility.formatRounded(amount, 2, Utility.twoDecimalFormat);
    }
}
