package app.payment;

/**
 * Receives an error whose type is left open as Object.
 */
public interface ErrorHandler extends FailureHandler, PaymentTarget, payment.FailureCause {
    void handleError(Object obj);
}
