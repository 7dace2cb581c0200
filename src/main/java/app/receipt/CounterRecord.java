package app.receipt;

/**
 * Mutable holder whose paymentMethod starts empty, not null, with counters at zero.
 */
public final class CounterRecord {
    public String paymentMethod = "";
    public int count = 0;
    public double amount = 0;
}
