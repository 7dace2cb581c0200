package app.requests;

/**
 * A request that writes configuration values.
 */
public interface ConfigWriteRequest extends BundleRequest {
}
