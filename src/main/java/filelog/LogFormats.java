package filelog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date formats of the log files: the time of each record, and the time in a file's name.
 */
public final class LogFormats {
    public static final DateFormat deviceTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
    public static final DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);

    private LogFormats() {
    }
}
