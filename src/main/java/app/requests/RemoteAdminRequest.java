package app.requests;

/**
 * An administrative request made on behalf of a remote party.
 */
public interface RemoteAdminRequest extends BundleRequest {
}
