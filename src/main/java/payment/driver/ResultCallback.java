package payment.driver;

/**
 * Listener interface for payment execution result
 */
public interface ResultCallback {
    /**
     * Called when payment result is available
     * @param result the execution result
     */
    void deliverResult(ExecutionResult result);
}
