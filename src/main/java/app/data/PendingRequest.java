package app.data;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A request that waits for its reply. Its entry holds the reply callback and the timeout task;
 * the request is completed once, by the reply, the timeout or a failure, whichever comes first.
 */
public final class PendingRequest {
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final Object entry;

    public PendingRequest(Object entry) {
        this.entry = entry;
    }

    /**
     * True only for the first call; every later call finds the request already completed.
     */
    public boolean tryComplete() {
        return completed.compareAndSet(false, true);
    }

    public Object getEntry() {
        return entry;
    }
}
