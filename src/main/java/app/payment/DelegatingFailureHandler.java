/*
 * Passes each failure unchanged to the wrapped handler and prints itself by identity hash inside
 * FailureHandler[...].
 */
package app.payment;

import text.util.StringUtils;
import app.dispatch.AbstractDispatcher;
import app.dispatch.JobRequest;
import app.dispatch.ActionResult;

public final class DelegatingFailureHandler implements FailureHandler {
    public final FailureHandler delegate;

    public DelegatingFailureHandler(FailureHandler failureHandler) {
        this.delegate = failureHandler;
    }

    @Override // app.payment.FailureHandler
    public void handleFailure(AbstractDispatcher abstractDispatcher, JobRequest jobRequest, ActionResult requestRecord) {
        // The constructor does not check the delegate, so a null one fails here on the first
        // failure.
        this.delegate.handleFailure(abstractDispatcher, jobRequest, requestRecord);
    }

    public String toString() {
        return StringUtils.wrap(System.identityHashCode(this), "FailureHandler[", "]");
    }
}
