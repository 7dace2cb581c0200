package webview;

/**
 * Told when a web view has loaded its content and is ready.
 */
public interface ReadyListener {
    void onReady();
}
