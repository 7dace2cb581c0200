package app.payment;

/**
 * Receives an error whose type is left open as Object.
 */
public interface ErrorHandler extends FailureHandler, PaymentTarget, payment.FailureCause {
    void handleError(Object obj);

    /**
     * Whether a request of this owner may be sent again after its connection failed; recoverable
     * unless the owner says otherwise, as for owners that are no ErrorHandler.
     */
    default boolean isRecoverable() {
        return true;
    }
}
