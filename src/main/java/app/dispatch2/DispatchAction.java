package app.dispatch2;

import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;

/**
 * The caller's side of a dispatched request: told the result, or the failure with the request and
 * the dispatcher that ran it.
 */
public interface DispatchAction extends app.payment.ErrorHandler {

    void onSuccess(Object result);

    void onFailure(AbstractDispatcher dispatcher, JobRequest request, ActionResult result);

    /** The dispatcher hands a successful outcome in here. */
    @Override
    default void handleError(Object result) {
        onSuccess(result);
    }

    @Override
    default void handleFailure(AbstractDispatcher dispatcher, JobRequest request, ActionResult result) {
        onFailure(dispatcher, request, result);
    }
}
