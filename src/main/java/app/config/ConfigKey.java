package app.config;

/**
 * A configuration key: its name and whether it is set.
 */
public final class ConfigKey {
    public final String key;
    public final boolean flag;

    public ConfigKey(String key, boolean flag) {
        this.key = key;
        this.flag = flag;
    }
}
