package payment.handler;

/**
 * Handles the outcome of a payment of the payment service. The service's capabilities name it, with
 * the validation level its answers get.
 */
public interface PaymentHandler {
}
