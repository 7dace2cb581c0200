package app.transaction;

/**
 * The batch (end of day) request of the payment app; the transaction handler picks its
 * definition by this type.
 */
public interface BatchAction {
}
