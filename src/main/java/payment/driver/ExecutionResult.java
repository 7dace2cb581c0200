package payment.driver;

/**
 * The outcome of one payment terminal operation (payment, recovery, function test), handed to a
 * ResultCallback.
 */
public class ExecutionResult {
}
