package app.requests;

/**
 * A request about the current session of the calling app.
 */
public interface SessionRequest extends BundleRequest {
}
