package ac.v;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import time.Clock;
import time.DateTime;

/** Parses ISO-8601 date-times ("2024-05-01T10:15:30+02:00", "2024-05-01T10:15", "2024-05-01"). */
public final class e0 {

    private e0() {
    }

    /**
     * The instant of text; without an offset it is read in the default zone. The result is in the
     * default zone.
     */
    public static DateTime a(String text) {
        String value = text.trim();
        long millis;
        try {
            millis = OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException withoutOffset) {
            ZoneId zone = ZoneId.systemDefault();
            if (value.indexOf('T') >= 0) {
                millis = LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli();
            } else {
                millis = LocalDate.parse(value).atStartOfDay(zone).toInstant().toEpochMilli();
            }
        }
        return new DateTime(millis, Clock.getDefault());
    }
}
