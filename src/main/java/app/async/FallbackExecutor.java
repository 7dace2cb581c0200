/*
 * Rejection handler for the shared task pool. Instead of failing, it logs the rejection and runs
 * the task on a second pool of five threads with an unbounded queue. That pool is created on the
 * first rejection and reused for later ones, and the AtomicReference lets concurrent rejections
 * settle on a single pool.
 */
package app.async;

import app.log.AppLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class FallbackExecutor implements RejectedExecutionHandler {

    public final AtomicReference poolRef = new AtomicReference<>(null);

    @Override // java.util.concurrent.RejectedExecutionHandler
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        AppLogger.error("BaseAsyncTask: Exceeded executor pool size, falling back to unbounded executor.");
        if (poolRef.get() == null) {
            // Core threads time out after 5 seconds idle, so the pool holds no threads when
            // unused. If another thread installs its pool first, the one built here is dropped
            // without use.
            ThreadPoolExecutor fallbackPool = new ThreadPoolExecutor(5, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue());
            fallbackPool.allowCoreThreadTimeOut(true);
            // another thread may have installed its pool in the meantime
            while (!poolRef.compareAndSet(null, fallbackPool) && poolRef.get() == null) {
            }
        }
        ((ThreadPoolExecutor) poolRef.get()).execute(runnable);
    }
}
