package app.receipt.layout;

/**
 * Type of the cardholder verification methods (or ErrorCodeCache for names without a constant), looked up by name through ServiceCache.
 */
public interface CardholderVerificationHolder {
}
