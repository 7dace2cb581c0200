package concurrency;

import android.os.Handler;

import executor.Executor2;
import functions.Callable;
import tasks.Cancellable;

/**
 * Schedules work on a handler after a delay.
 */
public final class Tasks {

    /** A posted task; it is its own callback, so removing it from the handler cancels it. */
    public static final class Scheduled implements Runnable, Cancellable {
        public final Handler handler;
        public final String name;
        public final Callable task;

        public Scheduled(Handler handler, String name, Callable task) {
            this.handler = handler;
            this.name = name;
            this.task = task;
        }

        @Override
        public final void run() {
            Executor2.execute(handler, name, task);
        }
    }

    private Tasks() {
    }

    /**
     * Posts task to handler's thread after delayMillis; returns its handle, or null when the
     * handler did not accept it (its looper is quitting).
     */
    public static Cancellable schedule(Handler handler, long delayMillis, Object logger, String name, Callable task, int flags) {
        Scheduled posted = new Scheduled(handler, name, task);
        return handler.postDelayed(posted, delayMillis) ? posted : null;
    }
}
