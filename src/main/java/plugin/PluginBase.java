/*
 * Holds the PluginRuntime passed to startup, returns it from getPluginRuntime and clears it in
 * shutdown, so the getter returns null before startup and after shutdown.
 */
package plugin;

public abstract class PluginBase {
    private PluginRuntime pluginRuntime = null;

    public PluginRuntime getPluginRuntime() {
        return this.pluginRuntime;
    }

    public void startup(PluginRuntime runtime) {
        this.pluginRuntime = runtime;
    }

    public void shutdown() {
        this.pluginRuntime = null;
    }
}
