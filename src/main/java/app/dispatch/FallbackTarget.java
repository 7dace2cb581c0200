package app.dispatch;

/**
 * Marks an error handler that handles every failure of its request itself, so that the
 * client-wide handlers are not tried after it.
 */
public interface FallbackTarget {
}
