package payment.request;

/**
 * A cancel request to the payment service. The service's capabilities name it, with the validation
 * level it gets.
 */
public interface CancelRequest {
}
