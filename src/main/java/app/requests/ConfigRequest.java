package app.requests;

/**
 * A request for the configuration; it is answered under CONFIG or CONFIG_READ.
 */
public interface ConfigRequest extends BundleRequest {
}
