/*
 * Comparator over Comparable values in natural order (order 0) or reverse order (any other value);
 * the two shared instances point to each other through reversed.
 */
package comparison;

import java.util.Comparator;

import support.types.ObjectUtils;

public final class ComparableComparator implements Comparator {

    public static final ComparableComparator NATURAL = new ComparableComparator(0);
    public static final ComparableComparator REVERSE = new ComparableComparator(1);

    public final int order;

    public ComparableComparator(final int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object a, Object otherA) {
        // Reverse order swaps the operands, e.g. compare(1, 2) is negative for NATURAL and
        // positive for REVERSE; null operands are rejected by requireNonNull after the cast.
        switch(order) {
            case 0:
                Comparable comparableA = (Comparable) a;
                Comparable comparableB = (Comparable) otherA;
                ObjectUtils.requireNonNull(comparableA, "a");
                ObjectUtils.requireNonNull(comparableB, "b");
                return comparableA.compareTo(comparableB);
            default:
                comparableA = (Comparable) a;
                comparableB = (Comparable) otherA;
                ObjectUtils.requireNonNull(comparableA, "a");
                ObjectUtils.requireNonNull(comparableB, "b");
                return comparableB.compareTo(comparableA);
        }
    }

    @Override
    public final Comparator reversed() {
        // Returns the shared opposite instance, so reversing any nonzero order yields NATURAL.
        switch(order) {
            case 0:
                return REVERSE;
            default:
                return NATURAL;
        }
    }
}
