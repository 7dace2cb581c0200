package app.dispatch;

/**
 * A handler thread that runs dispatched work: its name, its queues of incoming requests and
 * outgoing results, and whether it is still open.
 */
public interface Closeable2 extends WorkerThread {
    CallbackStatistics getRequestStats();

    @Override
    default CallbackStatistics getInbound() {
        return getRequestStats();
    }

    String getName();

    CallbackStatistics getOutbound();

    Thread getWorkerThread();

    boolean isActive();

    boolean isClosed();

    boolean isVerbose();

    void releaseResources();
}
