/*
 * Owns the WebView that plugins run in, plus a JSON object, an optional log writer and the list of
 * plugins. runJavascript, which callFunction simply forwards to, evaluates a script at once on the
 * main thread and otherwise posts a DisplayTask to the web view. shutdown stops each plugin and
 * then drops the web view, after which scripts are only logged.
 */
package plugin;

import android.os.Looper;
import android.webkit.WebView;

import app.pelsavio.DisplayTask;
import app.log.AppLogger;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class PluginRuntime {
    public JSONObject json;
    public WebView webView;
    public PrintWriter logWriter = null;
    public final ArrayList plugins = new ArrayList();

    public final void callFunction(String javascript) {
        runJavascript(javascript);
    }

    public final void runJavascript(String javascript) {
        if (this.webView == null) {
            AppLogger.wtf("PluginRuntime.executeJavascriptFunction: webview is null, runtime has shutdown.");
        } else if (Looper.getMainLooper().isCurrentThread()) {
            AppLogger.warn("PluginRuntime.executeJavascriptFunction: executeJavascriptFunction '" + javascript + "' ...");
            // The result callback is null, so whatever the script returns is discarded.
            this.webView.evaluateJavascript("javascript:" + javascript, null);
            AppLogger.warn("PluginRuntime.executeJavascriptFunction: executeJavascriptFunction '" + javascript + "' ... done!");
        } else {
            this.webView.post(new DisplayTask(this, javascript, 10));
        }
    }

    public final void shutdown() {
        AppLogger.warn("PluginRuntime.shutdown ...");
        Iterator it = this.plugins.iterator();
        while (it.hasNext()) {
            ((PluginBase) it.next()).shutdown();
        }
        this.webView = null;
    }
}
