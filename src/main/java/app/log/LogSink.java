/*
 * Destination for AppLogger messages. close releases whatever the sink holds.
 */
package app.log;

public interface LogSink {
    void close();

    void log(int priority, String tag, String message, Throwable throwable);
}
