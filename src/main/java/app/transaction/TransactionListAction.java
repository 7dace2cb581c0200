package app.transaction;

/**
 * The transaction list request of the payment app; the transaction handler picks its definition by this type.
 */
public interface TransactionListAction {
}
