package app.requests;

/**
 * An administrative request (stores of the account).
 */
public interface AdminRequest extends BundleRequest {
}
