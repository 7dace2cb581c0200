package app.requests;

/**
 * A request for the configuration of the login.
 */
public interface LoginConfigRequest extends BundleRequest {
}
