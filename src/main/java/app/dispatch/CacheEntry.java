package app.dispatch;

import app.payment.ProcessingStatus;

/**
 * A request as it was put into the dispatcher's cache: with the status it was stored under, the
 * check that goes with it (or null), the delay before it is looked at again (or null) and the time
 * it was put.
 */
public final class CacheEntry {
    public final JobRequest request;
    public final ProcessingStatus status;
    public final Object check;
    public final Long delay;
    /** When the request was put into the cache, in milliseconds since the epoch. */
    public final long time;

    public CacheEntry(JobRequest request, ProcessingStatus status, Object check, Long delay) {
        this.request = request;
        this.status = status;
        this.check = check;
        this.delay = delay;
        this.time = System.currentTimeMillis();
    }
}
