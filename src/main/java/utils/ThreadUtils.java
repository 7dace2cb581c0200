package utils;

/** Pausing the current thread. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** Sleeps for the given milliseconds; an interrupt ends the sleep early and is kept set. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
