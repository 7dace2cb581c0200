package app.receipt;

/**
 * Mutable holder whose name starts empty, not null, with counters at zero.
 */
public final class CounterRecord {
    public String name = "";
    public int count = 0;
    public double total = 0;
}
