/*
 * Immutable per-customer receipt summary taken from one row of the statistics query. It holds the
 * customer's group, the receipt counts in total and with positions, the gross amount sum, the
 * earliest change time of a receipt with positions, and the joined user names.
 */
package app.pelsavio;

import time.DateTime;

public final class CustomerStats {
    public final long customerGroupId;
    public final int receiptCount;
    /**
     * Receipts with a non-zero position count; the group grid sums this value per group.
     */
    public final int nonEmptyReceiptCount;
    public final double amountSum;
    public final DateTime oldestChanged;
    public final String userNames;

    public CustomerStats(long customerGroupId, int receiptCount, int nonEmptyReceiptCount, double amountSum, DateTime oldestChanged, String userNames) {
        this.customerGroupId = customerGroupId;
        this.receiptCount = receiptCount;
        this.nonEmptyReceiptCount = nonEmptyReceiptCount;
        this.amountSum = amountSum;
        this.oldestChanged = oldestChanged;
        this.userNames = userNames;
    }
}
