package app.webview;

/**
 * Owns an input stream handed out to a web view, and is told when that stream is closed.
 */
public interface StreamOwner {
    void release();
}
