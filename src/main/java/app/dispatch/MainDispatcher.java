/*
 * Singleton dispatcher named "main" whose create method schedules a task after a delay on a
 * LoopHandler built over the Android main looper. A null or negative delay schedules nothing and
 * returns null. The loop is created lazily, under synchronization, on the first create call.
 */
package app.dispatch;

public final class MainDispatcher
    implements runtime.Dispatcher
{
    public static final MainDispatcher INSTANCE = new
            MainDispatcher();

    public static tasks.Cancellable create(Long timeoutMs,
            logger.Logger2 logger, String prefix, jb.a_2 task) {
        // Example: timeoutMs -1 returns null, while 0 schedules the task.
        if ((timeoutMs == null) || (timeoutMs < 0L))
            return null;
        {
            // The first call here builds the LoopHandler; later calls reuse it.
            LoopHandler loop = (LoopHandler) lazyLoop.getValue();
            tasks.Cancellable result = concurrency.Tasks.schedule(loop, timeoutMs,
                    logger, prefix, task, 8);
            return result;
        }
    }

    /** Id of the main thread. */
    public static final Object lazyTag = t.a_2.J(
        base.LazyMode.PUBLICATION, () -> android.os.Looper.getMainLooper().getThread().getId()
    );
    /** The event loop on the main looper; it is never quit. */
    public static final base.SynchronizedLazy lazyLoop = new base.SynchronizedLazy(
        () -> new LoopHandler("main", new android.os.Handler(android.os.Looper.getMainLooper()), false, false, null, null),
    null);

    @Override
    public final String getName() {
        return "main";
    }

    @Override
    public final String toString() {
        return getName();
    }

}
