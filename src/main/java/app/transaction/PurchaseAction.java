package app.transaction;

/**
 * The purchase request of the payment app; the transaction handler picks its definition by this
 * type.
 */
public interface PurchaseAction {
}
