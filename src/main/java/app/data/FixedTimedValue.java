/*
 * A TimedValue whose time and value fields are set once in the constructor. Either may be null, as
 * TimedValue.EMPTY shows.
 */
package app.data;

public final class FixedTimedValue extends TimedValue {
    public final Long getTime() {
        return time;
    }

    public final Object getValue() {
        return value;
    }

    public final Long time;
    public final Object value;

    public FixedTimedValue(Long l, Object obj) {
        this.time = l;
        this.value = obj;
    }
}
