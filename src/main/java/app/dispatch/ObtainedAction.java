package app.dispatch;

import app.dispatch2.DispatchAction;
import base.LifecycleState;
import functions.Callable;
import support.types.BaseTask;

/**
 * Hands the result obtained for a request to the request's action on the dispatcher's handler:
 * an error record as a failure, anything else as a success.
 */
public final class ObtainedAction extends BaseTask implements Callable {
    public final AbstractDispatcher dispatcher;
    public final DispatchAction action;
    public final Capabilities capabilities;
    public final Object result;

    public ObtainedAction(AbstractDispatcher dispatcher, DispatchAction action, Capabilities capabilities, Object result) {
        this.dispatcher = dispatcher;
        this.action = action;
        this.capabilities = capabilities;
        this.result = result;
    }

    @Override
    public final Object call() {
        AbstractDispatcher.dispatchCallback(this.dispatcher, this.action, this.capabilities, this.result, 0);
        return LifecycleState.DONE;
    }
}
