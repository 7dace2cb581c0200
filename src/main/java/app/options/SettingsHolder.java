package app.options;

/**
 * The type of the reply a transaction task waits for.
 */
public final class SettingsHolder {
}
