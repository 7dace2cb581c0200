/*
 * Callback told that a job request has succeeded.
 */
package app.payment;

import app.dispatch.JobRequest;

public interface SuccessHandler extends ClientCallback {
    void handleSuccess(JobRequest jobRequest);
}
