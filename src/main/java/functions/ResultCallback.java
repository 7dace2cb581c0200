package functions;

/**
 * Receives the outcome of a pending request: its source, the result and the failure (one of them
 * null).
 */
public interface ResultCallback {
    void invoke(Object source, Object result, Object failure);
}
