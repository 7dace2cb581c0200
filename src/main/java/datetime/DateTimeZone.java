package datetime;

/**
 * A time zone by its id; the zones read from zone data extend it.
 */
public abstract class DateTimeZone {
    public final String id;

    protected DateTimeZone(String id) {
        this.id = id;
    }
}
