package app.threads;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The work queue of a TrackingExecutor. While the executor may still start threads, a new task is
 * refused here so that the executor starts a thread for it; otherwise it waits in the queue.
 */
public final class DocumentInfo extends LinkedBlockingQueue<Runnable> {

    /** Set by the executor when it is built. */
    public volatile TrackingExecutor executor;

    @Override
    public boolean offer(Runnable runnable) {
        TrackingExecutor pool = executor;
        if (pool != null && pool.getPoolSize() < pool.getMaximumPoolSize()) {
            return false;
        }
        return super.offer(runnable);
    }

    /** A task the executor refused: it waits in the queue. */
    public void handleRejected(Runnable runnable) {
        super.offer(runnable);
    }
}
