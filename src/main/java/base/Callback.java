package base;

/**
 * Marks a type whose instances are handed around as callbacks (e.g. AppStartup).
 */
public interface Callback {
}
