package payment;

/**
 * Marks a listener that takes part in a payment flow.
 */
public interface PaymentListener {
}
