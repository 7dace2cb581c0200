package app.requests;

/**
 * Outcome of an authentication reported by the payment app.
 */
public enum AuthStatus {
    SUCCESS,
    INVALID_CREDENTIALS,
    FAILED
}
