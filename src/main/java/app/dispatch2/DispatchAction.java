package app.dispatch2;

import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;

/**
 * The caller's side of a dispatched request: told the result, or the failure with the request and
 * the dispatcher that ran it.
 */
public interface DispatchAction extends app.payment.FailureHandler {

    void onSuccess(Object result);

    void onFailure(AbstractDispatcher dispatcher, JobRequest request, ActionResult result);

    @Override
    default void handleFailure(AbstractDispatcher dispatcher, JobRequest request, ActionResult result) {
        onFailure(dispatcher, request, result);
    }
}
