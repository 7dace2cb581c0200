package app.requests;

/**
 * A request that logs a user in.
 */
public interface LoginRequest extends BundleRequest {
}
