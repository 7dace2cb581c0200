/*
 * Holds an arithmetic progression with a non-zero step, and stores the last element actually
 * reached rather than the requested end.
 */
package ranges;

/**
 * The integers from first towards last in steps of step; last is the last one actually reached.
 */
public class IntProgression {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.last = lastElement(start, endInclusive, step);
        this.step = step;
    }

    /**
     * Backs off from end by the leftover distance: start 1, end 9, step 3 gives floorMod(8, 3) =
     * 2, so last is 7.
     */
    private static int lastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - Math.floorMod(end - start, step);
        }
        return start <= end ? end : end + Math.floorMod(start - end, -step);
    }

    /**
     * With start 5, end 1 and step 1, last is 1, so first > last and the progression is empty.
     */
    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public String toString() {
        return step > 0 ? first + ".." + last + " step " + step : first + " downTo " + last + " step " + (-step);
    }
}
