package payment;

/**
 * The owner of a request as seen when its connection fails; an ErrorHandler owner decides whether
 * the failure can be recovered.
 */
public interface FailureCause {
}
