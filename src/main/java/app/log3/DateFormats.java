package app.log3;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats shared by the log writers. SimpleDateFormat is not thread-safe: lock it while using it.
 */
public final class DateFormats {

    /** A duration in milliseconds as hours, minutes, seconds and milliseconds. */
    public static final SimpleDateFormat timeFormat;

    static {
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        // A duration counts from 0, so it is shown without any zone offset.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormats() {
    }
}
