package app.dispatch;

/**
 * One phase of a request ("wait", "exec" or another) with its timeout, the callback told of its
 * end and the request state captured when it began (or null).
 */
public final class RequestRecord {
    public final String phase;
    public final long timeout;
    public final ResponseCallback callback;
    public final ScheduledRequest snapshot;

    public RequestRecord(String phase, long timeout, ResponseCallback callback, ScheduledRequest snapshot) {
        this.phase = phase;
        this.timeout = timeout;
        this.callback = callback;
        this.snapshot = snapshot;
    }
}
