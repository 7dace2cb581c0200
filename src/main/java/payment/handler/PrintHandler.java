package payment.handler;

/**
 * Handles a print request of the payment service. The service's capabilities name it, with the
 * validation level its answers get.
 */
public interface PrintHandler {
}
