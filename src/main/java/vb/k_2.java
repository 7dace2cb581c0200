package vb;

/**
 * A length of time in milliseconds. b adds another duration, a compares two.
 */
public final class k_2 implements Comparable<k_2> {
    /** The length in milliseconds. */
    public long e;

    public k_2() {
        this(0L);
    }

    public k_2(long millis) {
        this.e = millis;
    }

    /** This duration plus the other one, as a new duration; null counts as zero. */
    public k_2 b(k_2 other) {
        if (other == null || other.e == 0L) {
            return this;
        }
        return new k_2(Math.addExact(e, other.e));
    }

    /** Compares the lengths: negative, zero or positive. */
    public int a(k_2 other) {
        return Long.compare(e, other.e);
    }

    @Override
    public int compareTo(k_2 other) {
        return a(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof k_2 && ((k_2) o).e == e;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(e);
    }

    @Override
    public String toString() {
        return "PT" + (e / 1000.0) + "S";
    }
}
