package app.async;

/**
 * Receives the progress values of a background task.
 */
public interface Consumer2 {
    void accept(Object value);
}
