package app.payment;

/**
 * A callback of a payment client (success, response or failure handler); the client finds the
 * one of a given kind with PaymentClient.findComponent.
 */
public interface ClientCallback {
}
