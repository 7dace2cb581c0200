/*
 * Runs one dispatched callback as a task whose mode is set by the constructor used: kind 0 passes
 * a stored value to an ErrorHandler, and kind 1 attaches a PersistableState to a RemoteSyncTask.
 * In both modes c() first skips the work when the target is an Expirable that reports expired,
 * unless the task id is 110, and logs a constructed IllegalStateException instead. Otherwise the
 * task id goes into the request's pendingIds and the call runs, with any throwable parked through
 * DispatchContext.setPendingError. The finally block reads the pending error back, records a
 * ScheduledEvent in the request's execQueue and the closeable's outbound, removes the id and
 * passes the error to rethrowSuppressed.
 */
package app.dispatch;

import app.bundle.RemoteSyncTask;
import app.data.Expirable;
import app.log2.DelegatingLogger;
import app.payment.ErrorHandler;
import app.PersistableState;
import logging.LogRecord2;
import logger.Logger2;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class DispatchTask5 extends kb.d_2 implements jb.a_2 {

    /**
     * 0 for the ErrorHandler constructor and 1 for the RemoteSyncTask constructor; c() switches on
     * it, and any value other than 0 takes the RemoteSyncTask path.
     */
    public final int kind;
    public final Object target;
    public final int taskId;
    public final JobRequest request;
    public final boolean eventFlag;
    public final Closeable2 closeable;
    public final String label;
    /**
     * Holds the ErrorHandler in kind 0 and the PersistableState given to attachResponse in kind 1;
     * c() casts it according to kind.
     */
    public final Object payload;
    /**
     * Holds the value handed to handleError in kind 0 and the RemoteSyncTask in kind 1.
     */
    public final Object extra;

    /**
     * Builds a kind 1 task: the object to call is stored in extra and its argument in payload, the
     * reverse of the kind 0 layout.
     */
    public DispatchTask5(Object target, int taskId, JobRequest request, boolean eventFlag, Closeable2 closeable, String label, RemoteSyncTask remoteSyncTask, PersistableState state, JobRequest owner, List arrayList) {
        this.kind = 1;
        this.label = label;
        this.extra = remoteSyncTask;
        this.payload = state;
        this.target = target;
        this.taskId = taskId;
        this.request = request;
        this.eventFlag = eventFlag;
        this.closeable = closeable;
    }

    /**
     * Builds a kind 0 task: the ErrorHandler is stored as payload and the value it will receive as
     * extra.
     */
    public DispatchTask5(Object target, int taskId, JobRequest request, boolean eventFlag, Closeable2 closeable, String label, ErrorHandler errorHandler, JobRequest owner, Object value) {
        this.kind = 0;
        this.target = target;
        this.taskId = taskId;
        this.request = request;
        this.eventFlag = eventFlag;
        this.closeable = closeable;
        this.label = label;
        this.payload = errorHandler;
        this.extra = value;
    }

    @Override
    public final Object c() {
        switch (this.kind) {
            case 0: {
                // Kind 0 reads execQueue and pendingIds from request before anything else, so
                // request must be non-null in this mode, whereas kind 1 checks it.
                CallbackStatistics execQueue = this.request.execQueue;
                ConcurrentLinkedDeque pendingIds = this.request.pendingIds;
                // Targets that are not Expirable are never treated as expired; a
                // ForegroundTracker, for example, reports expired once its dispose has set
                // stopped.
                Expirable expirable = this.target instanceof Expirable ? (Expirable) this.target : null;
                boolean expired = expirable != null && expirable.isExpired();
                // Task id 110 bypasses the disposal check and runs even when the target is
                // expired.
                if (expired && this.taskId != 110) {
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(5)) {
                            String message = "!dispatch: " + this.label + " ~ " + this.target;
                            PaymentClient client = ByteList.client;
                            // The exception is built only to carry a stack trace into the log
                            // record and is not thrown.
                            IllegalStateException error = new IllegalStateException(message, null);
                            ErrorUtils.attachStackTrace(error, client);
                            LogRecord2 record = delegate.formatError(error, "Cannot dispatch, disposed: %s ~ %s", new Object[]{this.label, this.target});
                            if (record != null) {
                                logger.endSpan(delegate.tag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.tag());
                            }
                        }
                    }
                } else {
                    // The id sits in pendingIds only while the call runs: it is added here and
                    // removed again in the finally block.
                    if (pendingIds != null) {
                        pendingIds.add(this.taskId);
                    }
                    // The start time is taken before the call and becomes the ScheduledEvent's
                    // timestamp.
                    final long currentTimeMillis = System.currentTimeMillis();
                    try {
                        // the target must be a JobRequest
                        JobRequest job = (JobRequest) this.target;
                        ((ErrorHandler) this.payload).handleError(this.extra);
                    } catch (Throwable th) {
                        // The throwable is parked with a FALSE flag instead of propagating, so the
                        // finally block can record it in the event before rethrowSuppressed
                        // decides what is rethrown.
                        DispatchContext.setPendingError(new util.pair.Pair(th, Boolean.FALSE));
                    } finally {
                        // The pair's first element is the throwable and its second is the
                        // suppressed flag; both feed the event and rethrowSuppressed.
                        util.pair.Pair pending = DispatchContext.takePendingError();
                        Throwable th2 = (Throwable) pending.first;
                        boolean suppressed = (Boolean) pending.second;
                        // Records the run as an "exec" event carrying the task id, start time,
                        // coerced flag, eventFlag, whether the target was expired, and the error.
                        ScheduledEvent event = new ScheduledEvent(this.taskId, currentTimeMillis, "exec", DispatchContext.isCoerced(), this.eventFlag, expired, th2);
                        execQueue.record(event);
                        pendingIds.remove(Integer.valueOf(this.taskId));
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        // Runs last so that the event is already recorded in every queue before
                        // any error leaves this method.
                        DispatchContext.rethrowSuppressed(this.taskId, th2, suppressed);
                    }
                }
                // Unit is returned both when an expired target was skipped and when the call
                // finished without an error escaping.
                return kotlin.Unit.INSTANCE;
            }
            default: {
                Expirable expirable = this.target instanceof Expirable ? (Expirable) this.target : null;
                boolean expired = expirable != null && expirable.isExpired();
                if (expired && this.taskId != 110) {
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(5)) {
                            String message = "!dispatch: " + this.label + " ~ " + this.target;
                            PaymentClient client = ByteList.client;
                            IllegalStateException error = new IllegalStateException(message, null);
                            ErrorUtils.attachStackTrace(error, client);
                            LogRecord2 record = delegate.formatError(error, "Cannot dispatch, disposed: %s ~ %s", new Object[]{this.label, this.target});
                            if (record != null) {
                                logger.endSpan(delegate.tag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.tag());
                            }
                        }
                    }
                } else {
                    // Unlike kind 0, request may be null here; then no id is tracked and the event
                    // goes only to the closeable, if there is one.
                    if (this.request != null) {
                        ConcurrentLinkedDeque pendingIds2 = this.request.pendingIds;
                        if (pendingIds2 != null) {
                            pendingIds2.add(this.taskId);
                        }
                    }
                    final long currentTimeMillis2 = System.currentTimeMillis();
                    try {
                        // the target must be a JobRequest
                        JobRequest job = (JobRequest) this.target;
                        ((RemoteSyncTask) this.extra).attachResponse((PersistableState) this.payload);
                        // a normal return is not expected here
                        throw null;
                    } catch (Throwable th8) {
                        DispatchContext.setPendingError(new util.pair.Pair(th8, Boolean.FALSE));
                    } finally {
                        util.pair.Pair pending = DispatchContext.takePendingError();
                        Throwable th4 = (Throwable) pending.first;
                        boolean suppressed = (Boolean) pending.second;
                        ScheduledEvent event = new ScheduledEvent(this.taskId, currentTimeMillis2, "exec", DispatchContext.isCoerced(), this.eventFlag, expired, th4);
                        if (this.request != null) {
                            this.request.execQueue.record(event);
                            this.request.pendingIds.remove(Integer.valueOf(this.taskId));
                        }
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(this.taskId, th4, suppressed);
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
