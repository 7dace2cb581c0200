package app.dispatch;

/**
 * Marks an error handler that only stands in for another one; the privilege check does not run on
 * it.
 */
public interface ProxyErrorHandler {
}
