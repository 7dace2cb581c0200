package app.report2;

import android.graphics.Typeface;

/**
 * Typeface helpers of API 28 and later.
 */
public final class TypefaceCompat {

    private TypefaceCompat() {
    }

    /** The family of typeface in the given weight (1 to 1000), upright or italic. */
    public static Typeface create(Typeface typeface, int weight, boolean italic) {
        return Typeface.create(typeface, weight, italic);
    }
}
