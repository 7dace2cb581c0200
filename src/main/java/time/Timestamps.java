package time;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Instant helpers: the shared reference to the current time source, and the milliseconds of an
 * instant (the current time for null).
 */
public final class Timestamps {
    /** The shared current time source, read by callers before they take the wall clock. */
    public static final AtomicReference current = new AtomicReference();

    private Timestamps() {
    }

    public static long toMillis(DateTimeValue instant) {
        return instant == null ? System.currentTimeMillis() : instant.getMillis();
    }
}
