package app.transaction;

/**
 * The request that queries the state of a transaction; the transaction handler picks its definition by this type.
 */
public interface TransactionQueryAction {
}
