/*
 * Callback receiving an int progress value through onProgress.
 */
package app.settings3;

public interface ProgressListener {
    void onProgress(int snapshot);
}
