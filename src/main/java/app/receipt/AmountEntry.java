package app.receipt;

/**
 * Named value with a rate. A plain holder with no checks.
 */
public final class AmountEntry {

    public String name;

    public double value;

    public double rate;
}
