package app.dispatch;

import base.LifecycleState;

/**
 * What a request task hands on. Made as (dispatcher, request), it is told when the connection for
 * the request is there and has the dispatcher dispatch the request on its handler. Made as
 * (request, dispatcher), it goes with a status change and logs the request's new state.
 */
public final class DispatchCallback extends support.types.BaseTask implements callbacks.Envelope {
    public final int kind;
    public final AbstractDispatcher dispatcher;
    public final JobRequest request;

    public DispatchCallback(AbstractDispatcher dispatcher, JobRequest request) {
        this.kind = 0;
        this.dispatcher = dispatcher;
        this.request = request;
    }

    public DispatchCallback(JobRequest request, AbstractDispatcher dispatcher) {
        this.kind = 1;
        this.dispatcher = dispatcher;
        this.request = request;
    }

    @Override
    public final Object handle(Object first, Object second, Object third) {
        if (this.kind == 0) {
            this.dispatcher.postToHandler(this.request, 0, false, new RequestTask(this.dispatcher, this.request, 2));
        } else if (this.dispatcher.logger != null) {
            this.dispatcher.logger.logAt(4, "Request status: %s", new Object[]{this.request});
        }
        return LifecycleState.INSTANCE;
    }
}
