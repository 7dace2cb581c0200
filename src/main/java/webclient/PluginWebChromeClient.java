package webclient;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.io.PrintWriter;

import app.log.AppLogger;
import plugin.PluginRuntime;

/**
 * Writes the console output of the plugin scripts into the plugin log file when one is open, and
 * into the app log otherwise.
 */
public final class PluginWebChromeClient extends WebChromeClient {
    public final PluginRuntime runtime;

    public PluginWebChromeClient(PluginRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String line = consoleMessage.messageLevel() + " " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                + " " + consoleMessage.message();
        PrintWriter logWriter = runtime.logWriter;
        if (logWriter != null) {
            logWriter.println(line);
            logWriter.flush();
        } else {
            AppLogger.warn("PluginRuntime.console: " + line);
        }
        return true;
    }
}
