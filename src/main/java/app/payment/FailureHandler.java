/*
 * Callback told of a failed request, given its dispatcher, the request and its result record.
 */
package app.payment;

import app.dispatch.AbstractDispatcher;
import app.dispatch.JobRequest;
import app.dispatch.ActionResult;

public interface FailureHandler extends ClientCallback {
    void handleFailure(AbstractDispatcher abstractDispatcher, JobRequest jobRequest, ActionResult requestRecord);
}
