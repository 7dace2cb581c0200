package app.config;

import app.option.Option;

/**
 * The options that name what a configuration is for: the class it configures and the id of the
 * instance.
 */
public final class ConfigKeys {
    public static final Option TARGET_CLASS = new Option(Class.class, "app.target.class");
    public static final Option INSTANCE_ID = new Option(String.class, "app.target.instanceId");

    private ConfigKeys() {
    }
}
