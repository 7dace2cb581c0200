package app.dispatch;

import app.payment.TransactionType;

/**
 * The request router's name for a one-type filter leaf.
 */
public final class Pattern extends PrivilegeCheck2 {
    public Pattern(TransactionType type) {
        super(type);
    }
}
