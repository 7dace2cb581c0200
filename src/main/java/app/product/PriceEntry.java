/*
 * Holds an amount together with the Balance it belongs to.
 */
package app.product;

import app.receipt.Balance;

public final class PriceEntry
{
    public double amount;
    public Balance lineItem;
}
