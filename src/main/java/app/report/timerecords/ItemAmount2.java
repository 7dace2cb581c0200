package app.report.timerecords;

import app.receipt.Balance;

/**
 * One row of the credit overview: a balance and the amount summed over its lines.
 */
public final class ItemAmount2 {
    public Balance item;
    public double amount;
}
