package app.receipt.layout;

/**
 * The type of the reply a re-authentication task waits for.
 */
public final class AuthResponse {
}
