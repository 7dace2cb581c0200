/*
 * Compares a value only against first and last, and prints just those two bounds.
 */
package ranges;

/**
 * The integers from start to endInclusive.
 */
public class IntRange extends IntProgression {

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    public boolean contains(int value) {
        return first <= value && value <= last;
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}
