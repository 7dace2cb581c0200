package app.receipt;

/**
 * Plain holder of summed prices. No field is computed from the others here.
 */
public final class PriceSummary {

    public double net;

    public double tax;

    public double gross;

    public double total;

    public String label;

    public String currency;
}
