/*
 * WebViewClient whose shouldOverrideUrlLoading returns false, so the WebView loads every requested
 * URL itself.
 */
package plugin;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PluginWebViewClient extends WebViewClient {
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
