/*
 * Maps a java.util.Calendar field constant, or one of DateTimeField's negative pseudo fields, to a
 * readable name; forField makes a new instance on every call, and getName and toString both return
 * that name.
 */
package datetime;

import java.util.Calendar;

/**
 * Names a calendar field (for messages such as an out-of-range value).
 */
public final class DateTimeFieldType {

    public final String name;

    public DateTimeFieldType(String name) {
        this.name = name;
    }

    /** The type of the given Calendar field or DateTimeField pseudo field. */
    public static DateTimeFieldType forField(int calendarField) {
        // Calendar constants are non-negative while the pseudo fields are -1 and -2, so no two
        // cases collide.
        switch (calendarField) {
            case Calendar.MILLISECOND: return new DateTimeFieldType("millisOfSecond");
            case Calendar.SECOND: return new DateTimeFieldType("secondOfMinute");
            case Calendar.MINUTE: return new DateTimeFieldType("minuteOfHour");
            case Calendar.HOUR_OF_DAY: return new DateTimeFieldType("hourOfDay");
            case Calendar.DAY_OF_MONTH: return new DateTimeFieldType("dayOfMonth");
            case Calendar.DAY_OF_YEAR: return new DateTimeFieldType("dayOfYear");
            // Named monthOfYear although Calendar counts months from 0; DateTimeField.get and set
            // shift it to 1 to 12.
            case Calendar.MONTH: return new DateTimeFieldType("monthOfYear");
            case Calendar.YEAR: return new DateTimeFieldType("year");
            case DateTimeField.MILLIS_OF_DAY: return new DateTimeFieldType("millisOfDay");
            case DateTimeField.ISO_DAY_OF_WEEK: return new DateTimeFieldType("dayOfWeek");
            // Any other field is named by its number, e.g. Calendar.WEEK_OF_YEAR, which is 3,
            // gives "field3".
            default: return new DateTimeFieldType("field" + calendarField);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
