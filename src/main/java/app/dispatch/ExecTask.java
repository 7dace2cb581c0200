/*
 * Registers a fixed key in the pending request's id queue, raises the failure result's job
 * exception, and turns whatever is thrown into a ScheduledEvent timing record. The throwable is
 * round-tripped through DispatchContext, recorded on the request's exec statistics and, when a
 * worker is present, on its outbound recorder, and then rethrown.
 */
package app.dispatch;

import android.os.Handler;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Runs the fallback request's call under the exec key, records its timing and rethrows the captured error.
 */
public final class ExecTask extends kb.d_2 implements jb.a_2 {
    public final JobRequest request;
    public final JobRequest pendingRequest;
    public final boolean retryable;
    public final WorkerThread handler;
    public final AbstractDispatcher dispatcher;
    public final JobRequest fallback;
    public final ActionResult failure;
    public final long startedAt;

    public ExecTask(JobRequest request, JobRequest pendingRequest, boolean retryable, WorkerThread handler, String param, FallbackTarget lifecycle, AbstractDispatcher dispatcher, JobRequest fallback, ActionResult failure, long startedAt) {
        this.request = request;
        this.pendingRequest = pendingRequest;
        this.retryable = retryable;
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.fallback = fallback;
        this.failure = failure;
        this.startedAt = startedAt;
    }

    @Override
    public final Object c() {
        WorkerThread outbound = handler;
        CallbackStatistics recorder = pendingRequest.execQueue;
        ConcurrentLinkedDeque<Integer> pending = pendingRequest.pendingIds;
        // The same fixed key marks the pending-id entry and the recorded event.
        Integer key = 110;

        // Expiry is read before the call, so the event reflects the request's state at the start.
        boolean requestExpired = request.isExpired();
        // The key is added before the call and removed in the finally block after the event is
        // recorded.
        if (pending != null) pending.add(key);

        long srcThreadId = System.currentTimeMillis();
        try {
            // If throwJob returns, throw null raises a NullPointerException that the same
            // catch records.
            this.failure.throwJob();
            throw null;
        } catch (Throwable tx) {
            // Storing the throwable and then taking it back moves it through the thread-local and
            // clears it, so no stale error remains on this thread.
            try {
                ThreadLocal<Handler> threadLocal = DispatchContext.currentHandler;
                DispatchContext.setPendingError(new util.pair.Pair(tx, Boolean.FALSE));
            } finally {
                util.pair.Pair pe = DispatchContext.takePendingError();
                Throwable fail = (Throwable) pe.first;
                boolean suppress = (Boolean) pe.second;
                boolean coerced = DispatchContext.isCoerced();
                Boolean resultCoerced = coerced ? true : false;
                ScheduledEvent timings = new ScheduledEvent(key, srcThreadId, "exec", resultCoerced, retryable, requestExpired, fail);
                recorder.record(timings);
                pending.remove(key);
                if (outbound != null) {
                    outbound.getOutbound().record(timings);
                }
                // Throws fail whenever it is non-null; the return below is reached only when it is
                // null.
                DispatchContext.rethrowSuppressed(key, fail, suppress);
            }
            return kotlin.Unit.INSTANCE;
        }
    }
}
