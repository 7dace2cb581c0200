/*
 * Mutable holder pairing a Balance item with a double amount.
 */
package app.report.timerecords;

import app.receipt.Balance;

public final class BalanceAmount {
    public double amount;
    public Balance item;
}
