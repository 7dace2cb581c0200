package time;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone that DateTime values are seen in: UTC, the device's default zone (which follows
 * changes of the device setting), or a zone by id.
 */
public final class Clock {
    public static final Clock UTC = new Clock("UTC");
    /** The device's default zone. */
    public static final Clock SYSTEM = new Clock(null);
    public static final Clock DEFAULT_ZONE = SYSTEM;
    public static final Clock DEFAULT_CLOCK = SYSTEM;

    /** The zone id, null for the device's default zone. */
    public final String id;
    public final String e;
    public static final Clock i = UTC;

    public Clock(String id) {
        this.id = id;
        this.e = id != null ? id : TimeZone.getDefault().getID();
    }

    public static Clock f() {
        return SYSTEM;
    }

    public static Clock d(String id) {
        return new Clock(id);
    }

    /** The zone's short name at the instant. */
    public String m(long instant, Locale locale) {
        TimeZone zone = toTimeZone();
        boolean daylight = zone.inDaylightTime(new java.util.Date(instant));
        return zone.getDisplayName(daylight, TimeZone.SHORT, locale != null ? locale : Locale.getDefault());
    }

    public static Clock getDefault() {
        return SYSTEM;
    }

    public static Clock systemClock() {
        return SYSTEM;
    }

    public static Clock now() {
        return SYSTEM;
    }

    public static Clock defaultZone() {
        return SYSTEM;
    }

    public static Clock systemZone() {
        return SYSTEM;
    }

    /** The short name of the zone at the instant (e.g. "CET" or "CEST"), in locale or the default one. */
    public String getShortName(long instant, Locale locale) {
        TimeZone timeZone = toTimeZone();
        return timeZone.getDisplayName(timeZone.inDaylightTime(new java.util.Date(instant)), TimeZone.SHORT,
                locale != null ? locale : Locale.getDefault());
    }

    public TimeZone toTimeZone() {
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public String getId() {
        return toTimeZone().getID();
    }

    /** The zone's short name (e.g. "CET"), in daylight saving time where it is in effect now. */
    public String formatWithZone(Clock reference, Locale locale) {
        TimeZone zone = toTimeZone();
        boolean daylight = zone.inDaylightTime(new java.util.Date());
        return zone.getDisplayName(daylight, TimeZone.SHORT, locale != null ? locale : Locale.getDefault());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Clock && getId().equals(((Clock) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
