package app.settings;

/**
 * The settings that a dispatch runs with when its caller gives none; there is one shared
 * instance.
 */
public final class Settings {
    public static final Settings INSTANCE = new Settings();

    private Settings() {
    }
}
