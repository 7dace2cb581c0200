package app.startup;

/**
 * A step of the start-up: how far it got, in percent, and what it is doing.
 */
public final class ProgressUpdate {
    public final int progress;
    public final String message;

    public ProgressUpdate(int progress, String message) {
        this.progress = progress;
        this.message = message;
    }
}
