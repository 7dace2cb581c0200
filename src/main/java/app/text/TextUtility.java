package app.text;

import dateformat.DateFormatter;

/** Appending formatted values to builders. */
public final class TextUtility {

    private TextUtility() {
    }

    /** Appends the time in the given format and the separator. */
    public static void appendFormatted(time.DateTime time, DateFormatter format, StringBuilder sb, String separator) {
        sb.append(time.format(format));
        sb.append(separator);
    }
}
