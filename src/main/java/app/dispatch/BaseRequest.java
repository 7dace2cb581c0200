package app.dispatch;

/**
 * Base of the requests the payment app client keeps while they wait for an answer: each has a key,
 * a timeout and an expiry. A request that has been invalidated counts as finished, as does one
 * that has expired; a finished request is replaced by a new one.
 */
public abstract class BaseRequest {

    private volatile boolean invalidated;

    public abstract boolean isExpired();

    public abstract keys.KeyRange getRange();

    public abstract keys.Key getRequestInfo();

    public abstract Long getTimeout();

    public boolean isFinished() {
        return invalidated || isExpired();
    }

    /** Marks the request as no longer usable, e.g. after its credentials were refused. */
    public void invalidate() {
        invalidated = true;
    }
}
