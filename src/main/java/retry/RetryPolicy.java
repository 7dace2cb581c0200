package retry;

import app.MessengerConnection;

/**
 * How often a message of a connection is sent again after its send failed.
 */
public final class RetryPolicy {
    public final int maxAttempts;
    public final MessengerConnection owner;

    public RetryPolicy(int maxAttempts, MessengerConnection owner) {
        this.maxAttempts = maxAttempts;
        this.owner = owner;
    }
}
