package k9;

import android.content.res.Resources;

import app.files2.Utility;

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
    public static void x(vb.b_2 time, ac.b_2 format, StringBuilder sb, String separator) {
        sb.append(time.j(format));
        sb.append(separator);
    }

    /** Appends the time in the given format and the separator. */
    public static void x(vb.b_2 time, ac.DateTimeFormatter format, StringBuilder sb, String separator) {
        sb.append(Utility.formatDateTimeOrNull(time, format, false));
        sb.append(separator);
    }
}
