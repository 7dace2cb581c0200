package app.requests;

/**
 * A request for the administrative configuration.
 */
public interface AdminConfigRequest extends BundleRequest {
}
