package app.receipt;

/**
 * Plain mutable holder; ids default to 0 and values to 0.0 until assigned.
 */
public final class PeriodRecord {
    public long startId;
    public double startValue;
    public double endValue;
    public long endId;
}
