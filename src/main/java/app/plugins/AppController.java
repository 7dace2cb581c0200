package app.plugins;

import java.util.ArrayList;

import app.log.AppLogger;
import plugin.PluginRuntime;

/**
 * The plugin manager: it starts the plugin runtimes at application start and stops or reloads
 * them when their configuration changes.
 *
 * Stand-in: loading plugin scripts into WebView runtimes is not rebuilt here, so no runtime is
 * started and the list of runtimes stays empty.
 */
public final class AppController {

    public static AppController instance;

    public final int kind;
    public final ArrayList<PluginRuntime> runtimes = new ArrayList<>();

    public AppController(int kind) {
        this.kind = kind;
    }

    public void startPlugins() {
        AppLogger.warn("PluginManager.startPlugins: no plugin runtime available, " + runtimes.size() + " plugins started.");
    }

    public void stopAll() {
        for (PluginRuntime runtime : runtimes) {
            runtime.shutdown();
        }
        runtimes.clear();
    }

    public void reloadAll() {
        startPlugins();
    }
}
