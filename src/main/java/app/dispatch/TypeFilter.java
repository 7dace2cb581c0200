package app.dispatch;

import app.payment.TransactionType;

/**
 * The transaction handler's name for a one-type filter leaf.
 */
public final class TypeFilter extends PrivilegeCheck2 {
    public TypeFilter(TransactionType type) {
        super(type);
    }
}
