package core.shared.cashbox.model.currency;

import java.util.Arrays;

/**
 * A cash count in one currency: how many pieces of each note and coin were counted.
 */
public final class CurrencyLookup {
    private static final double[] EUR = {500, 200, 100, 50, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01};
    private static final double[] CHF = {1000, 200, 100, 50, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05};
    private static final double[] OTHER = {1000, 500, 200, 100, 50, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01};

    public final String currencyCode;
    /** The notes and coins, largest first. */
    public final double[] denominations;
    /** The counted pieces per denomination. */
    public final int[] counts;

    public CurrencyLookup(String currencyCode, double[] denominations) {
        this.currencyCode = currencyCode;
        this.denominations = denominations;
        this.counts = new int[denominations.length];
    }

    /** An empty count in the currency of the given ISO code. */
    public static CurrencyLookup forCurrency(String currencyCode) {
        String code = currencyCode == null ? "" : currencyCode.trim().toUpperCase();
        double[] denominations;
        if (code.equals("EUR")) {
            denominations = EUR;
        } else if (code.equals("CHF")) {
            denominations = CHF;
        } else {
            denominations = OTHER;
        }
        return new CurrencyLookup(code, denominations);
    }

    public CurrencyLookup copy() {
        CurrencyLookup copy = new CurrencyLookup(currencyCode, denominations);
        System.arraycopy(counts, 0, copy.counts, 0, counts.length);
        return copy;
    }

    /** The counted amount, rounded to cents. */
    public double getTotal() {
        long cents = 0;
        for (int i = 0; i < counts.length; i++) {
            cents += Math.round(denominations[i] * 100) * counts[i];
        }
        return cents / 100.0;
    }

    @Override
    public String toString() {
        return currencyCode + Arrays.toString(counts);
    }
}
