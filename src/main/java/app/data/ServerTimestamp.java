/*
 * Pairs a server timestamp string with its parsed time and the local clock reading, both in
 * milliseconds, so the skew between server and device can be reported. Equality and hashing use
 * only the text. toString shows the formatted server time, adds the raw text when it differs, and
 * adds the skew in seconds with the local time when the skew is not zero. DATE_FORMAT holds a UTC
 * pattern with milliseconds.
 */
package app.data;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import text.util.StringUtils;
import support.types.ObjectUtils;
import app.report2.CashRegisterReportUtils;

public final class ServerTimestamp {
    public static final SimpleDateFormat DATE_FORMAT;
    public final String text;
    public final long time;
    public final long localTime;

    public final long getSkew(TimeUnit timeUnit) {
        long time = this.time;
        // A server time of 0 counts as unknown and reports no skew.
        if (time == 0) {
            return 0;
        }
        // The skew is positive when the server is ahead. Conversion truncates: server 10000 and
        // local 7500 give 2500 ms, which is 2 in SECONDS.
        return timeUnit.convert(time - localTime, TimeUnit.MILLISECONDS);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ServerTimestamp)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Only the text is compared, so timestamps with the same text but different parsed or
        // local times are equal.
        return ObjectUtils.equal(text, ((ServerTimestamp) obj).text);
    }

    public final int hashCode() {
        // The hash uses the text alone to match equals. A null text would make this throw.
        return text.hashCode();
    }

    public final String toString() {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        String str = text;
        String formatDate = CashRegisterReportUtils.formatDate(time);
        // When the formatted server time differs from the raw text, both are shown, separated by "
        // / ".
        if (!ObjectUtils.equal(formatDate, str)) {
            formatDate = StringUtils.concatWithSeparator(formatDate, " / ", str);
        }
        long skew = getSkew(timeUnit);
        // Zero skew, including the case where the server time is unknown, returns just the date
        // part.
        if (skew == 0) {
            return formatDate;
        }
        String toLowerCase = timeUnit.name().toLowerCase(Locale.US);
        str = CashRegisterReportUtils.formatDate(localTime);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(formatDate);
        stringBuilder.append(" - skew: ");
        stringBuilder.append(skew);
        stringBuilder.append(" ");
        // The output continues " - skew: ", the number, a space, and then the lowercase unit name
        // and the formatted local time joined with ": ".
        return StringUtils.appendWithSeparators(stringBuilder, toLowerCase, ": ", str);
    }

    public ServerTimestamp(String str, long j, long j2) {
        this.text = str;
        this.time = j;
        this.localTime = j2;
    }

    static {
        // T and Z are quoted, so the trailing Z is a literal character and not a zone field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        DATE_FORMAT = simpleDateFormat;
        // The zone is set to UTC so that the literal Z in the pattern matches the zone actually
        // used.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
