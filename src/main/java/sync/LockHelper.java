package sync;

import support.functions.Action;

/** Runs a task while holding the monitor of a lock object. */
public final class LockHelper {

    private LockHelper() {
    }

    /** Runs task under lock's monitor (re-entered if the caller holds it) and returns its result. */
    public static Object runWith(Object lock, Object owner, Action task) {
        synchronized (lock) {
            return task.run();
        }
    }
}
