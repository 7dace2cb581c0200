package payment.request;

/**
 * A ping request to the payment service. The service's capabilities name it, with the validation
 * level it gets.
 */
public interface PingRequest {
}
