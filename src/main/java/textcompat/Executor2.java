package textcompat;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

/**
 * TextView calls of Android 9 (API 28) and later.
 */
public final class Executor2 {

    private Executor2() {
    }

    /** The parameters the view lays its text out with. */
    public static PrecomputedText.Params fromLayout(TextView textView) {
        return textView.getTextMetricsParams();
    }

    /** The locale's digit strings, "0" to "9". */
    public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    /** Sets the distance between the view's top and its first text baseline. */
    public static void setFallbackLineSpacing(TextView view, int firstBaselineToTopHeight) {
        view.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
    }
}
