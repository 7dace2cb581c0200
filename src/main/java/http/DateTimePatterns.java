package http;

import java.util.regex.Pattern;

/**
 * The parts of a cookie's expiry date (RFC 6265 section 5.1.1): year, month name, day of month and
 * time of day, each followed by any non-digits. MONTH_PATTERN's text lists the months four
 * characters apart, so a month's position in it divided by four is its index.
 */
public final class DateTimePatterns {

    public static final Pattern YEAR_PATTERN = Pattern.compile("(\\d{2,4})[^\\d]*");
    public static final Pattern MONTH_PATTERN = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec).*");
    public static final Pattern DAY_OF_MONTH_PATTERN = Pattern.compile("(\\d{1,2})[^\\d]*");
    public static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[^\\d]*");

    private DateTimePatterns() {
    }
}
