package app.receipt.layout;

/**
 * Type of the transaction statuses (TransactionStatus, or EnumByName for names without a constant), looked up by name through ServiceCache.
 */
public interface CommandDialog {
}
