/*
 * Runs a request channel owner's failure handling for an action result as a timed "exec" job under
 * code 110. It reports the run as a ScheduledEvent to the target's queue and, if present, to a
 * listener. Any caught error is passed to DispatchContext.rethrowSuppressed afterwards. The
 * sequence matches kind 2 of DispatchTask: add to pending ids, run, record the error, record the
 * event, remove from pending ids, then rethrow.
 */
package app.dispatch;

import java.util.concurrent.ConcurrentLinkedDeque;

import base.LifecycleState;
import util.pair.Pair;
import support.functions.Thunk;
import support.types.BaseTask;

public final class ExecRequestTask extends BaseTask implements Thunk {
    public final int kind;
    public final JobRequest request;
    public final ActionResult result;
    public final AbstractDispatcher engine;
    public final JobRequest target;
    public final boolean background;
    public final Closeable2 listener;
    public final JobRequest requestRef;

    @Override
    public final Object invoke() {
        CallbackStatistics queue = this.target.execQueue;
        ConcurrentLinkedDeque<Integer> pend = this.target.pendingIds;
        // Expiry is read before the run, so the event reflects the state at start.
        boolean expired = this.request.isExpired();
        int code = 110;
        String name = "exec";
        if (pend != null) {
            // Code 110 stays in the target's pending ids while the handler runs.
            pend.add(code);
        }
        long startMs = System.currentTimeMillis();
        try {
            try {
                // The owner receives the engine, the referenced request and the result to handle.
                this.request.channel.owner.handleFailure(this.engine, this.requestRef, this.result);
            } catch (Throwable e) {
                // The error is stored rather than propagated, so finally can report it along with
                // the event.
                DispatchContext.setPendingError(new Pair(e, Boolean.FALSE));
            }
        } finally {
            // Report the run together with the error recorded for it
            Pair outcome = DispatchContext.takePendingError();
            Throwable error = (Throwable) outcome.first;
            boolean errorFlag = (Boolean) outcome.second;
            boolean coerced = DispatchContext.isCoerced();
            ScheduledEvent task = new ScheduledEvent(code, startMs, name, Boolean.valueOf(coerced), this.background, expired, error);
            queue.record(task);
            pend.remove(code);
            // The listener is optional here, and the event is still recorded in the queue without
            // it.
            if (this.listener != null) {
                this.listener.getOutbound().record(task);
            }
            DispatchContext.rethrowSuppressed(code, error, errorFlag);
        }
        return LifecycleState.INSTANCE;
    }

    public ExecRequestTask(JobRequest request, JobRequest target, boolean background, Closeable2 listener, String name, AbstractDispatcher engine, JobRequest requestRef, ActionResult result, int kind) {
        this.kind = kind;
        this.request = request;
        this.target = target;
        this.background = background;
        this.listener = listener;
        this.engine = engine;
        this.requestRef = requestRef;
        this.result = result;
    }
}
