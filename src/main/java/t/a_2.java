package t;

import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;
import functions.Callable;

/** Lazy values and range limits. */
public final class a_2 {

    private a_2() {
    }

    /** A value that the initializer computes on first use, guarded as the mode says. */
    public static LazyValue J(LazyMode mode, Callable initializer) {
        return AppUtils.createLazyByMode(mode, initializer);
    }

    /** The value limited to the range from min to max. */
    public static int p(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + '.');
        }
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
