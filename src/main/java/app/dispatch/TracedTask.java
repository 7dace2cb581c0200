/*
 * Function0 that runs one DispatchAction as a failure handler and records a timed ScheduledEvent
 * for the run. invoke marks code 0x6e as pending on the job request, then calls handleFailure with
 * the dispatcher and the result record. Any error thrown is parked in DispatchContext and taken
 * back afterwards. The event is then recorded on the request's exec queue and the channel's
 * outbound statistics, the pending mark is removed, and the error goes to
 * DispatchContext.rethrowSuppressed. Case 0 and every other kind run the same steps.
 */
package app.dispatch;

import java.util.concurrent.ConcurrentLinkedDeque;

import app.dispatch2.DispatchAction;

import app.data.Expirable;
import app.payment.FailureHandler;

import util.pair.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import support.types.BaseTask;

public final class TracedTask extends BaseTask implements Function0 {
    public final int kind;
    public final DispatchAction action;
    public final JobRequest request;
    public final boolean blocking;
    public final Closeable2 channel;
    public final AbstractDispatcher dispatcher;
    public final ActionResult record;

    public TracedTask(DispatchAction action, JobRequest request, boolean z, Closeable2 closeable2, String str, AbstractDispatcher dispatcher, ActionResult record, int i) {
        this.kind = i;
        this.action = action;
        this.request = request;
        this.blocking = z;
        this.channel = closeable2;
        this.dispatcher = dispatcher;
        this.record = record;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        ActionResult requestRecord = this.record;
        AbstractDispatcher abstractDispatcher = this.dispatcher;
        FailureHandler failureHandler = this.action;
        JobRequest jobRequest = this.request;
        Closeable2 closeable2 = this.channel;
        switch (i) {
            case 0: {
                Integer code = 0x6e;
                // Expiry is read once, before the call, so an action that expires during
                // handleFailure is still recorded as not expired.
                Expirable expirable = failureHandler instanceof Expirable ? (Expirable) failureHandler : null;
                boolean expired = expirable != null && expirable.isExpired();
                if (jobRequest != null) {
                    // The same boxed 0x6e is added here and removed after the run.
                    // ConcurrentLinkedDeque.remove drops only the first equal element, so
                    // concurrent runs on one request each keep one entry until they finish.
                    ConcurrentLinkedDeque deque = jobRequest.pendingIds;
                    if (deque != null) {
                        deque.add(code);
                    }
                }
                // Taken before the call, so the event carries the time the handler run began.
                long startedAt = System.currentTimeMillis();
                try {
                    failureHandler.handleFailure(abstractDispatcher, null, requestRecord);
                } catch (Throwable th) {
                    try {
                        // The error is not rethrown here. It is stored as a pair with false and
                        // read back below, so the event is recorded before
                        // DispatchContext.rethrowSuppressed receives the error.
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } catch (Throwable th2) {
                        // If storing the error itself fails, the event is still recorded from the
                        // pending error DispatchContext holds, and that second failure is then
                        // thrown.
                        Pair pending = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pending.first;
                        boolean suppressed = (Boolean) pending.second;
                        boolean coerced = DispatchContext.isCoerced();
                        // The event carries code 0x6e, the start time, the name "exec", the
                        // coercion flag read just before, blocking, expiry and the error taken
                        // back.
                        ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                        if (jobRequest != null) {
                            jobRequest.execQueue.record(event);
                            jobRequest.pendingIds.remove(code);
                        }
                        if (closeable2 != null) {
                            closeable2.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                        throw th2;
                    }
                    // Reached after a caught failure was stored; the steps match the success path
                    // below.
                    Pair pending = DispatchContext.takePendingError();
                    Throwable error = (Throwable) pending.first;
                    boolean suppressed = (Boolean) pending.second;
                    boolean coerced = DispatchContext.isCoerced();
                    ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                    if (jobRequest != null) {
                        jobRequest.execQueue.record(event);
                        jobRequest.pendingIds.remove(code);
                    }
                    if (closeable2 != null) {
                        closeable2.getOutbound().record(event);
                    }
                    // A stored failure ends with rethrowSuppressed; if that returns normally, the
                    // method returns Unit as it does on success.
                    DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                    return Unit.INSTANCE;
                }
                // On the success path the pending error is still taken, so every run goes through
                // the same recording and rethrowSuppressed steps.
                Pair pending = DispatchContext.takePendingError();
                Throwable error = (Throwable) pending.first;
                boolean suppressed = (Boolean) pending.second;
                boolean coerced = DispatchContext.isCoerced();
                ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                if (jobRequest != null) {
                    jobRequest.execQueue.record(event);
                    jobRequest.pendingIds.remove(code);
                }
                if (closeable2 != null) {
                    // The channel's outbound statistics come from getOutbound, which for a
                    // LoopHandler builds them on first use.
                    closeable2.getOutbound().record(event);
                }
                DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                return Unit.INSTANCE;
            }
            default: {
                // Any kind other than 0 repeats the case 0 steps exactly, with the same code and
                // event name.
                Integer code = 0x6e;
                Expirable expirable = failureHandler instanceof Expirable ? (Expirable) failureHandler : null;
                boolean expired = expirable != null && expirable.isExpired();
                if (jobRequest != null) {
                    ConcurrentLinkedDeque deque = jobRequest.pendingIds;
                    if (deque != null) {
                        deque.add(code);
                    }
                }
                long startedAt = System.currentTimeMillis();
                try {
                    failureHandler.handleFailure(abstractDispatcher, null, requestRecord);
                } catch (Throwable th) {
                    try {
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } catch (Throwable th2) {
                        Pair pending = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pending.first;
                        boolean suppressed = (Boolean) pending.second;
                        boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                        if (jobRequest != null) {
                            jobRequest.execQueue.record(event);
                            jobRequest.pendingIds.remove(code);
                        }
                        if (closeable2 != null) {
                            closeable2.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                        throw th2;
                    }
                    Pair pending = DispatchContext.takePendingError();
                    Throwable error = (Throwable) pending.first;
                    boolean suppressed = (Boolean) pending.second;
                    boolean coerced = DispatchContext.isCoerced();
                    ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                    if (jobRequest != null) {
                        jobRequest.execQueue.record(event);
                        jobRequest.pendingIds.remove(code);
                    }
                    if (closeable2 != null) {
                        closeable2.getOutbound().record(event);
                    }
                    DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                    return Unit.INSTANCE;
                }
                Pair pending = DispatchContext.takePendingError();
                Throwable error = (Throwable) pending.first;
                boolean suppressed = (Boolean) pending.second;
                boolean coerced = DispatchContext.isCoerced();
                ScheduledEvent event = new ScheduledEvent(0x6e, startedAt, "exec", Boolean.valueOf(coerced), this.blocking, expired, error);
                if (jobRequest != null) {
                    jobRequest.execQueue.record(event);
                    jobRequest.pendingIds.remove(code);
                }
                if (closeable2 != null) {
                    closeable2.getOutbound().record(event);
                }
                DispatchContext.rethrowSuppressed(0x6e, error, suppressed);
                return Unit.INSTANCE;
            }
        }
    }
}
