/*
 * Outcomes a transaction can reach. isNegated returns false for every status.
 */
package app.barcode;

import rules.Negatable;

public enum TransactionStatus implements Negatable {
    PROCESSING,
    COMPLETED,
    DECLINED,
    REJECTED,
    CANCELLED,
    FAILED,
    UNKNOWN;

    @Override
    public final boolean isNegated() {
        return false;
    }
}
