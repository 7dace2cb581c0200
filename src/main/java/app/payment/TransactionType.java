/*
 * Kinds of payment and admin operations; getName returns the constant's own name, as
 * PURCHASE_POS_LINK.
 */
package app.payment;

public enum TransactionType implements Named {
    PURCHASE,
    PURCHASE_LATE_AMOUNT,
    PURCHASE_POS_LINK,
    REFUND,
    REFUND_LATE_AMOUNT,
    CANCELLATION,
    STORE_CARD,
    GET_TRANSACTIONS,
    GET_TRANSACTIONS_REMOTE,
    LOGIN,
    CONFIG,
    CONFIG_ADMIN,
    CONFIG_ADMIN_REMOTE;

    @Override // app.payment.Named
    public String getName() {
        String name = name();
        return name;
    }
}
