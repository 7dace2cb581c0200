package k9;

import android.content.res.Resources;

/** Appending resource texts and formatted times to a builder. */
public final class b_2 {

    private b_2() {
    }

    /** Appends the resource text and the suffix, and returns the whole builder text. */
    public static String g(Resources resources, int resId, StringBuilder sb, String suffix) {
        s(resources, resId, sb, suffix);
        return sb.toString();
    }

    /** Appends the resource text and the suffix. */
    public static void s(Resources resources, int resId, StringBuilder sb, String suffix) {
        sb.append(resources.getString(resId));
        sb.append(suffix);
    }

    /** Appends the time in the given format and the separator. */
    public static void x(time.DateTime time, dateformat.DateFormatter format, StringBuilder sb, String separator) {
        sb.append(time.format(format));
        sb.append(separator);
    }
}
