/*
 * Wraps one of two deferred dispatch steps as a task whose c() runs the chosen step and returns
 * Unit. The first constructor sets mode 0, which works out a value and a target from the stored
 * action and passes both to AbstractDispatcher.finishRequest. The second sets mode 1, which runs a
 * FailureHandler, times the call and records a ScheduledEvent. While the handler runs, id 110 sits
 * in the request's pending ids. A thrown error is parked in DispatchContext so the finally block
 * can record it before DispatchContext decides whether to rethrow.
 */
package app.dispatch;

import app.data.Expirable;
import app.payment.FailureHandler;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class DispatchTask8 extends kb.d_2 implements jb.a_2 {

    /**
     * Picks the branch in c(): the first constructor sets 0 and the second sets 1. Any value other
     * than 0 takes the failure-handler branch.
     */
    public final int mode;

    public final Object action;

    public final JobRequest context;

    public final Object owner;

    /**
     * Holds the dispatcher, not the job request; the JobRequest is kept in context.
     */
    public final AbstractDispatcher request;

    public final Object fallback;

    public final boolean forceRetry;

    public DispatchTask8(Object worker, AbstractDispatcher engine, JobRequest request, Object obj3, Object obj4,
                         boolean forceRetry) {
        super();
        this.mode = 0;
        this.action = worker;
        this.request = engine;
        this.context = request;
        this.owner = obj3;
        this.fallback = obj4;
        this.forceRetry = forceRetry;
    }

    public DispatchTask8(FailureHandler handler, JobRequest request, boolean forceRetry, WorkerThread worker, String label, AbstractDispatcher engine, ActionResult fallback) {
        super();
        this.mode = 1;
        this.action = handler;
        this.context = request;
        this.forceRetry = forceRetry;
        this.owner = worker;
        this.request = engine;
        this.fallback = fallback;
    }

    @Override
    public Object c() {
        switch (this.mode) {
            case 0: {
                AbstractDispatcher engine = this.request;
                JobRequest request = this.context;
                boolean forceRetry = this.forceRetry;
                // If the action is not an error result, result is null. Then value falls back to
                // owner, and target falls back to fallback and then to the request's state. An
                // error result with a null value keeps the error as target but takes owner as
                // value.
                ActionResult result = ErrorUtils.asErrorOrNull(this.action);
                Object target = result;
                Object value;
                if (target == null || (value = result.value) == null) {
                    value = this.owner;
                }

                if (target == null) {
                    target = this.fallback;
                    if (target == null) {
                        target = request.state;
                    }
                }

                AbstractDispatcher.finishRequest(engine, request, value, target, forceRetry, null,
                        false, 112);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                WorkerThread worker = (WorkerThread) this.owner;
                JobRequest ctx = this.context;
                Integer processorId = 110;
                FailureHandler handler = (FailureHandler) this.action;
                // Only handlers that implement Expirable can mark the event as expired; for all
                // others expired stays false.
                Expirable expirable = handler instanceof Expirable ? (Expirable) handler : null;
                boolean expired = false;
                if (expirable != null) {
                    expired = expirable.isExpired();
                }

                // Id 110 is listed as pending only while the handler runs. The finally block
                // removes it after the event is recorded.
                if (ctx != null) {
                    ConcurrentLinkedDeque pendingIds = ctx.pendingIds;
                    if (pendingIds != null) {
                        pendingIds.add(processorId);
                    }
                }

                long startedAt = System.currentTimeMillis();

                try {
                    handler.handleFailure(this.request, null, (ActionResult) this.fallback);
                } catch (Throwable err) {
                    // Parked here; the finally block decides whether it is rethrown.
                    DispatchContext.setPendingError(new util.pair.Pair(err, Boolean.FALSE));
                } finally {
                    // The parked error and its suppressed flag are read back here, so a thrown
                    // cause reaches the recorded event before any rethrow.
                    util.pair.Pair pending = DispatchContext.takePendingError();
                    Throwable cause = (Throwable) pending.first;
                    boolean suppressed = (Boolean) pending.second;
                    boolean coerced = DispatchContext.isCoerced();
                    ScheduledEvent event = new ScheduledEvent(110, startedAt, "exec", Boolean.valueOf(coerced), this.forceRetry, expired, cause);
                    if (ctx != null) {
                        ctx.execQueue.record(event);
                        ctx.pendingIds.remove(processorId);
                    }

                    if (worker != null) {
                        worker.getOutbound().record(event);
                    }

                    // Whether the cause is rethrown is left to DispatchContext, based on the
                    // suppressed flag stored with it. A caught error is stored with FALSE.
                    DispatchContext.rethrowSuppressed(110, cause, suppressed);
                }

                return kotlin.Unit.INSTANCE;
            }
        }
    }

}
