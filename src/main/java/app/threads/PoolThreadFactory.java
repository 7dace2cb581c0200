/*
 * Creates named, non-daemon, normal-priority threads that run the given Runnable and print
 * uncaught throwables.
 */
package app.threads;

import text.util.StringUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The inherited AtomicLong counts threads for this factory, starting at 0.
 */
public final class PoolThreadFactory extends AtomicLong implements ThreadFactory {

    /**
     * Numbers factories across the process, starting at 1.
     */
    public static final AtomicInteger poolCounter = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {

        final Thread thread = new PoolThread(runnable, namePrefix + getAndIncrement());

        thread.setDaemon(false);
        thread.setUncaughtExceptionHandler(new UncaughtPrinter());
        thread.setPriority(priority);

        return thread;

    }

    public final int priority;

    public final String namePrefix;

    public PoolThreadFactory(String prefix) {

        // Example: the first factory created gets pool number 1, and its first thread gets count
        // 0.
        namePrefix = StringUtils.concatWith(prefix, "-pool-").append(poolCounter.getAndIncrement()).append("-thread-").toString();

        priority = Thread.NORM_PRIORITY;

    }
}
