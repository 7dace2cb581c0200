/*
 * An immutable inclusive range of longs with value equality, so two request keys with equal ranges
 * compare equal.
 */
package keys;

/** The range of values a request key covers (from, to inclusive). */
public final class KeyRange {
    public final long from;
    public final long to;

    public KeyRange(long from, long to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyRange)) {
            return false;
        }
        KeyRange other = (KeyRange) obj;
        return from == other.from && to == other.to;
    }

    @Override
    public int hashCode() {
        // Combines both ends; e.g. [1..2] hashes to 1 * 31 + 2 = 33 and prints as [1..2].
        return Long.hashCode(from) * 31 + Long.hashCode(to);
    }

    @Override
    public String toString() {
        return "[" + from + ".." + to + "]";
    }
}
