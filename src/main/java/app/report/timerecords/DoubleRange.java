/*
 * Immutable pair of double bounds; nothing checks that low is at most high.
 */
package app.report.timerecords;

public final class DoubleRange {
    public final double low;
    public final double high;

    public DoubleRange(double low, double high) {
        this.low = low;
        this.high = high;
    }
}
