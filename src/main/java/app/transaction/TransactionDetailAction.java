package app.transaction;

/**
 * The request for the details of one transaction; the transaction handler picks its definition by this type.
 */
public interface TransactionDetailAction {
}
