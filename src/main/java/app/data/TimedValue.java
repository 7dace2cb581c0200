/*
 * The base for a value paired with the time it was recorded; either may be null, and subclasses
 * supply both through getTime and getValue. Ordering compares times only. Equality requires the
 * times to compare equal and the values to be equal. hashCode combines both. toString shows the
 * time or "not occurred".
 */
package app.data;

import java.util.Objects;

import support.types.ObjectUtils;

public abstract class TimedValue implements Comparable
{
    /**
     * This shared instance has neither a time nor a value, so both hasTime and hasValue return
     * false for it.
     */
    public static final FixedTimedValue EMPTY = new FixedTimedValue(null, null);

    public abstract Long getTime();

    public abstract Object getValue();

    // Entries without a time sort first.
    public final int compareTime(TimedValue timedValue)
    {
        Long time = getTime();
        Long aTime = timedValue.getTime();
        int result;

        // A missing time on this side returns -1 before the other side is checked. A missing time
        // only on the other side returns 1.
        if(time == null)
            result = -1;
        else if (aTime == null)
            result = 1;
        else result = Long.signum(time - aTime);

        // Example: times 1000 and 400 give signum(600), which is 1.
        return result;
    }

    public final boolean hasTime()
    {
        return getTime() != null;
    }

    public final boolean hasValue()
    {
        return getValue() != null;
    }

    /** Whether it holds a value together with the time it was taken. */
    public final boolean isFresh()
    {
        return hasTime() && hasValue();
    }

    public final int hashCode() {
        // The hash combines time and value. Equal objects have equal time Longs and equal values,
        // so their hashes match.
        return Objects.hash(getTime(), getValue());
    }

    @Override
    public final int compareTo(Object o) {
        return compareTime((TimedValue) o);
    }

    public final boolean equals(Object obj)
    {
        boolean result;

        if (obj == this)
            result = true;
        else if (!(obj instanceof TimedValue))
            result = false;
        else {
            TimedValue other = (TimedValue) obj;
            // Values are compared with ObjectUtils.equal. Times only need to compare as 0 through
            // compareTime.
            result = compareTime(other) == 0 && ObjectUtils.equal(getValue(), other.getValue());
        }

        return result;
    }

    public final String toString()
    {
        Long time = getTime();
        String primaryString = time != null ? time.toString() : null;
        // The output is the decimal millisecond value, e.g. 1700 becomes "1700", or "not occurred"
        // when there is no time.
        String result = primaryString == null ? "not occurred" : primaryString;
        return result;
    }
}
