/*
 * Runs each submitted task at once on the calling thread, so execute and the submit methods
 * inherited from AbstractExecutorService return only after the task finished. Its only state is
 * one volatile flag set by shutdown, which serves as both shutdown and termination status. Tasks
 * submitted after shutdown still run.
 */
package eu.elnerex.mapi.opi.nl.payment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public class SameThreadExecutorService extends AbstractExecutorService implements AutoCloseable {
    private volatile boolean terminated;

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns at once with the flag, since no task can be pending. The timeout is not used.
        return this.terminated;
    }

    @Override
    public final void close() {
        if ((ExecutorService) this != ForkJoinPool.commonPool()) {
            boolean terminated = this.isTerminated();
            if (!terminated) {
                this.shutdown();
                boolean interrupted = false;

                // This loop ends on its first pass, because shutdown has just set the flag that
                // awaitTermination returns.
                do {
                    try {
                        terminated = this.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (!interrupted) {
                            this.shutdownNow();
                            interrupted = true;
                        }
                    }
                } while (!terminated);

                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public boolean isShutdown() {
        return this.terminated;
    }

    @Override
    public boolean isTerminated() {
        return this.terminated;
    }

    @Override
    public void shutdown() {
        this.terminated = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.EMPTY_LIST;
    }
}
