package app.dispatch;

import app.payment.SuccessHandler;
import base.LifecycleState;
import functions.Callable;
import support.types.BaseTask;

/**
 * Tells a request's success handler about the request once no result is left to deliver. Only
 * kind 2 is used.
 */
public final class StatusAction extends BaseTask implements Callable {
    public final int kind;
    public final AbstractDispatcher dispatcher;
    public final JobRequest request;
    public final SuccessHandler handler;

    public StatusAction(int kind, AbstractDispatcher dispatcher, JobRequest request, SuccessHandler handler) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public final Object call() {
        if (this.handler != null) {
            this.handler.handleSuccess(this.request);
        }
        return LifecycleState.DONE;
    }
}
