package app.events;

/**
 * Told when a selected index, a count or a progress changes.
 */
public interface ChangeListener {
    void onIndexChanged(int position);

    void onCountChanged(int count);

    void onProgress(int progress, float progressValue);
}
