package app.product;

import app.receipt.Balance;

/**
 * The quantity of one product booked on one balance, summed over the balance's lines.
 */
public final class BalanceQuantity {
    public Balance balance;
    public double quantity;
}
