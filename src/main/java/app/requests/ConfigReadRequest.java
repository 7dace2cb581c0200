package app.requests;

/**
 * A request that reads configuration values.
 */
public interface ConfigReadRequest extends BundleRequest {
}
