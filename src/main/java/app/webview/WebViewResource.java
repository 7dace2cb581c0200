package app.webview;

import android.net.Uri;

/**
 * An object which holds information about a resource loaded in a web view.
 */
public final class WebViewResource {

    /**
     * The uri of the resource.
     */
    public final Uri uri;

    /**
     * Indicator if the resource has been loaded.
     */
    public boolean loaded = false;

    /**
     * Indicator if the resource was loaded natively.
     */
    public boolean nativeLoad = false;

    /**
     * The exception resulting from loading the resource.
     */
    public Exception exception;

    /**
     * Create the instance with the given uri.
     *
     * @param uri The uri of the resource.
     */
    public WebViewResource(final Uri uri) {
        // Only the uri is fixed here; loaded, nativeLoad and exception start unset and are filled
        // in while the resource loads.
        this.uri = uri;
    }

    @Override
    public String toString() {
        // A null exception prints as the text null, so the output always lists all four fields.
        return "WebViewResource{" +
                "uri=" + uri +
                ", loaded=" + loaded +
                ", nativeLoad=" + nativeLoad +
                ", exception=" + exception +
                '}';
    }
}
