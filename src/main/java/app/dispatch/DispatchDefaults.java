package app.dispatch;

import app.settings.Settings;
import defaults.DefaultSettings;

/**
 * The shared defaults of the dispatch: the router's default settings and the dispatch settings.
 */
public final class DispatchDefaults {
    public static final DefaultSettings DEFAULT = DefaultSettings.INSTANCE;
    public static final Settings SETTINGS = Settings.INSTANCE;

    private DispatchDefaults() {
    }
}
