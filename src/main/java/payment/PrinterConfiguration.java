package payment;

/**
 * Marks the billing items (purchases, receipts, stores) of the app store connection.
 */
public interface PrinterConfiguration {
}
