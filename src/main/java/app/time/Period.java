/*
 * Wraps a millisecond count as a value whose equality and hash go by the count alone, and whose
 * text form gives seconds.
 */
package app.time;

/**
 * A length of time in milliseconds.
 */
public final class Period {
    public static final Period ZERO = new Period(0L);

    public final long millis;

    public Period(long millis) {
        this.millis = millis;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Period && ((Period) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        // Dividing by 1000.0 keeps fractions, so 1500 gives "PT1.5S" and 0 gives "PT0.0S".
        return "PT" + (millis / 1000.0) + "S";
    }
}
