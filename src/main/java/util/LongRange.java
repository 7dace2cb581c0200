/*
 * A closed range of longs; a start above endInclusive, e.g. 5..3, makes it empty, and contains is
 * then false for every value.
 */
package util;

/**
 * The long values from start to endInclusive.
 */
public final class LongRange {
    public final long start;
    public final long endInclusive;

    public LongRange(long start, long endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public boolean isEmpty() {
        return start > endInclusive;
    }

    public boolean contains(long value) {
        return start <= value && value <= endInclusive;
    }

    @Override
    public String toString() {
        return start + ".." + endInclusive;
    }
}
