package driver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the binds a service manager has started, so a connector can tell a first attempt from a
 * repeated one.
 */
public final class DriverSession {
    private final AtomicInteger count = new AtomicInteger();

    /** Notes that a bind starts; the reason (a failure or a key) may be null. */
    public final void startRefresh(Object reason) {
        count.incrementAndGet();
    }

    public final int getCount() {
        return count.get();
    }
}
