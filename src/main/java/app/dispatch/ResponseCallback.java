package app.dispatch;

import app.payment.ResultException;

/**
 * Told once how a request ended: with null on success or the failure it ended with.
 */
public interface ResponseCallback {
    boolean isDone();

    void notifyResponse(JobRequest request, ResultException failure);
}
