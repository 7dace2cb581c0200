package defaults;

/**
 * The default settings of a request router; there is one shared instance.
 */
public final class DefaultSettings {
    public static final DefaultSettings INSTANCE = new DefaultSettings();

    private DefaultSettings() {
    }
}
