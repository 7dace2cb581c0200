package config;

/**
 * A line of a receipt: a position (its parameters) or a payment.
 */
public interface ReceiptLine {
}
