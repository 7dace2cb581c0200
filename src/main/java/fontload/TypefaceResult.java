package fontload;

import android.graphics.Typeface;

/**
 * The outcome of loading a font: the typeface when result is 0, else the failure code in result.
 */
public final class TypefaceResult {
    public final Typeface typeface;
    public final int result;

    public TypefaceResult(Typeface typeface, int result) {
        this.typeface = typeface;
        this.result = result;
    }
}
