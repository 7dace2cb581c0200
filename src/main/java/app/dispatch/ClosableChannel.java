package app.dispatch;

/**
 * Something that can be closed once and tells whether it has been.
 */
public interface ClosableChannel {
    boolean isClosed();

    void close() throws Exception;
}
