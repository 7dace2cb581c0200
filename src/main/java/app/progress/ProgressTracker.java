package app.progress;

/**
 * The progress of the database set-up during start-up, in percent. Each logged step advances it by
 * step and reports it to the listener.
 */
public final class ProgressTracker {
    public final Object listener;
    public int progress;
    public int step;

    public ProgressTracker(Object listener) {
        this.listener = listener;
    }
}
