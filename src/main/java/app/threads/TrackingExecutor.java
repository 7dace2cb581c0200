/*
 * Extends ThreadPoolExecutor with a work queue that is linked back to the pool and a count of
 * tasks that have been submitted but have not finished. execute raises the count and afterExecute
 * lowers it. A rejected task stays counted and goes to the queue's handleRejected, while any other
 * failure to submit lowers the count again. After shutdown, execute drops the task without
 * counting it. close shuts the pool down and waits for it to terminate.
 */
package app.threads;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrackingExecutor extends ThreadPoolExecutor implements AutoCloseable {

    public final DocumentInfo taskQueue;

    public final AtomicInteger pendingCount = new AtomicInteger();

    public TrackingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, DocumentInfo workQueue, PoolThreadFactory poolThreadFactory) {

        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, poolThreadFactory);

        // The queue gets its reference to this executor inside the constructor, before any task
        // can be submitted.
        workQueue.executor = this;
        taskQueue = workQueue;

    }

    public static TrackingExecutor newSingleThreadExecutor() {

        // One core thread, one maximum thread and zero keep-alive, so tasks run one at a time on a
        // thread from a factory with the prefix single.
        return new TrackingExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new DocumentInfo(), new PoolThreadFactory("single"));

    }

    @Override
    public final void afterExecute(Runnable runnable, Throwable t) {

        // Runs once for each task the pool actually executes, balancing the increment in execute.
        pendingCount.decrementAndGet();

        super.afterExecute(runnable, t);

    }

    @Override
    public final void close() {

        if ((ExecutorService) this != ForkJoinPool.commonPool()) {

            boolean terminated = isTerminated();

            if (!terminated) {

                shutdown();

                boolean interrupted = false;

                while (!terminated) {
                    try {

                        // Waits in one-day slices until the pool terminates; the first interrupt
                        // calls shutdownNow to interrupt running work, and later interrupts are
                        // only absorbed.
                        terminated = awaitTermination(1L, TimeUnit.DAYS);

                    } catch (InterruptedException e) {

                        if (!interrupted) {

                            shutdownNow();
                            interrupted = true;

                        }
                    }
                }

                // Restores the interrupt flag once waiting is done, so the caller still sees it.
                if (interrupted) {

                    Thread.currentThread().interrupt();

                }
            }
        }
    }

    @Override
    public final void execute(Runnable command) {

        if (!isShutdown()) {

            pendingCount.incrementAndGet();

            try {

                super.execute(command);

            } catch (RejectedExecutionException e) {

                Log.e("ThreadUtils", "This will not happen!");

                taskQueue.handleRejected(command);

            } catch (Throwable t) {

                pendingCount.decrementAndGet();

            }
        }
    }
}
