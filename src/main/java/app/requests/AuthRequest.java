package app.requests;

/**
 * A request that authenticates the calling app; its replies carry the authentication status.
 */
public interface AuthRequest extends BundleRequest {
}
