package app.receipt;

/**
 * Plain mutable holder; counts default to 0 and amounts to 0.0 until assigned.
 */
public final class PeriodRecord {
    public long count;
    public double net;
    public double gross;
    public long manualPrice;
}
