/*
 * Immutable tagged integer range whose missing upper bound collapses it to its lower point;
 * unbounded ranges always count as closed, and equality uses the effective upper bound rather than
 * the raw one.
 */
package app;

import java.util.Objects;

public class Interval {

    public final int lower;
    public final Integer upper;
    public final int tag;
    public final boolean unbounded;
    public final boolean closed;
    public final int effectiveUpper;
    public final int step;
    public final boolean flag;

    public Interval(int tag, int lower, Integer upper, boolean unbounded, boolean closed, int step, boolean flag) {
        this.tag = tag;
        this.lower = lower;
        this.unbounded = unbounded;
        this.step = step;
        this.flag = flag;
        this.upper = upper;
        // A null upper means the single point lower, e.g. lower 3 with upper null gives
        // effectiveUpper 3.
        this.effectiveUpper = upper != null ? upper : lower;
        this.closed = closed || unbounded;
        // Lower 5 with upper 2 throws "5 > 2"; equal bounds are allowed.
        if (lower > effectiveUpper) {
            throw new IllegalArgumentException(lower + " > " + upper);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Interval)) return false;
        else if (this == other) return true;
        else {
            Interval otherInterval = (Interval) other;
            // Ignores step, and compares upper only through effectiveUpper.
            return this.tag == otherInterval.tag
                && lower == otherInterval.lower
                && effectiveUpper == otherInterval.effectiveUpper
                && closed == otherInterval.closed
                && unbounded == otherInterval.unbounded
                && flag == otherInterval.flag;
        }
    }

    @Override
    public final int hashCode() {
        // Omits flag and step, which objects equal under equals share anyway.
        return Objects.hash(tag, lower, effectiveUpper, unbounded, closed);
    }

    @Override
    public final String toString() {
        String open = lower == 0 ? "[" : "]";
        Object upperText = upper != null ? upper : "?";
        // Example: tag 1, lower 0, upper null, unbounded gives "(1=[0,?*[)".
        String close = unbounded ? "*[" : closed ? "]" : "[";
        return "(" + tag + "=" + open + lower + "," + upperText + close + ")";
    }
}
