/*
 * Runs one dispatched handler call as a task and records how it went. call first checks whether
 * the target has expired; an expired target is dropped with a warning log unless id is 110.
 * Otherwise the id goes into the owner's pendingIds and the handler is called: notifyListeners for
 * kind 0, handleResult for any other kind. Afterwards a ScheduledEvent holding the start time,
 * sync flag, expiry flag and any pending error from DispatchContext is recorded with the owner and
 * the parent, and rethrowSuppressed runs. A handler failure is parked in DispatchContext as a
 * pending error, so the same bookkeeping still happens.
 */
package app.dispatch;

import app.data.Expirable;
import app.log2.DelegatingLogger;
import app.payment.RequestHandler;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import logging.LogRecord2;
import logger.Logger2;
import support.types.BaseTask;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class ExecJob extends BaseTask implements Callable {
    /**
     * Kept in owner.pendingIds during the call and passed to every ScheduledEvent and to
     * rethrowSuppressed; the value 110 lets an expired target run anyway.
     */
    public final int id;
    public final Object target;
    public final Closeable2 parent;
    public final String label;
    public final JobRequest owner;
    public final RequestHandler handler;
    public final JobRequest sender;
    /**
     * 0 selects notifyListeners with the payload as a String; every other value selects
     * handleResult with the payload as an ActionResult.
     */
    public final int kind;
    public final Object payload;
    /**
     * Only copied into the ScheduledEvent.
     */
    public final boolean sync;

    public ExecJob(Object dispatchTarget, int i, JobRequest dispatchOrigin, boolean z, Closeable2 dispatchResult,
                   String dispatchMessage, RequestHandler requestCleanupHandler,
                   JobRequest requestCleanupOrigin, Object obj, int i2) {
        this.kind = i2;
        this.target = dispatchTarget;
        this.id = i;
        this.owner = dispatchOrigin;
        this.sync = z;
        this.parent = dispatchResult;
        this.label = dispatchMessage;
        this.handler = requestCleanupHandler;
        this.sender = requestCleanupOrigin;
        this.payload = obj;
    }

    @Override
    public final Object call() {

        Expirable expirable;

        boolean expired;

        ScheduledEvent scheduledEvent;

        Pair takePendingError;

        int kind = this.kind;

        Object payload = this.payload;

        JobRequest sender = this.sender;

        RequestHandler handler = this.handler;

        Object target = this.target;

        int id = this.id;

        JobRequest owner = this.owner;

        boolean bl = this.sync;

        Closeable2 parent = this.parent;

        String label = this.label;

        switch (kind) {
            // Any kind other than 0 comes here; case 0 below repeats the same flow and differs
            // only in the handler call.
            default:

                // A target that is not Expirable counts as never expired.
                expirable = target instanceof Expirable ? (Expirable) target : null;
                expired = expirable != null && expirable.isExpired();
                // Expired targets are dropped unless id is 110, in which case expired stays true
                // and goes into the event, so an event's expired flag can be true only for id 110.
                if (expired && id != 110) {
                    ThreadLocal threadLocal = DispatchContext.currentHandler;
                    DelegatingLogger delegatingLogger = DispatchContext.getLogger();
                    if (delegatingLogger != null) {
                        Logger2 logger2 = delegatingLogger.delegate;
                        // With no logger, or with level 5 disabled, nothing is logged; the job is
                        // still dropped and returns DONE, and no event is recorded.
                        if (logger2.isEnabled(5)) {
                            String string = "!dispatch: " + label + " ~ " + target;
                            PaymentClient client = ByteList.defaultContext;
                            String lazyMessageError = string != null ? string.toString() : null;
                            // This exception is built only to carry a stack trace into the log
                            // record and is never thrown.
                            Throwable throwable = new IllegalStateException(lazyMessageError, (Throwable) null);
                            ErrorUtils.attachStackTrace(throwable, client);
                            LogRecord2 logRecord2 = logger2.recordError(throwable, "Cannot dispatch, disposed: %s ~ %s", label, target);
                            if (logRecord2 != null) {
                                delegatingLogger.endSpan(logger2.getTag(), 5, logRecord2);
                            } else if (logRecord2 != null) {
                                delegatingLogger.logObject(5, logRecord2, logger2.getTag());
                            }
                        }
                    }
                } else {

                    // The id is added before the call and removed after the event is recorded, so
                    // pendingIds holds the ids of calls still running.
                    if (owner != null) {
                        ConcurrentLinkedDeque<Integer> pendingIds = owner.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(id);
                        }
                    }

                    // Start time in milliseconds, stored in the event.
                    long timestamp = System.currentTimeMillis();

                    try {
                        // The cast happens inside the try, so a target of another type fails here
                        // and is handled like a handler failure.
                        JobRequest request = (JobRequest) target;
                        // The third argument tells whether a payload was given; a payload that is
                        // not an ActionResult throws ClassCastException, which the catch below
                        // handles.
                        handler.handleResult(((ActionResult) payload), sender, payload != null);
                    } catch (Throwable throwable) {

                        try {
                            ThreadLocal threadLocal = DispatchContext.currentHandler;
                            // The failure is stored with false as its second part and not rethrown
                            // here; takePendingError below reads it back for the event.
                            DispatchContext.setPendingError(new Pair(throwable, false));
                        } catch (Throwable error) {
                            // If storing the error fails, the bookkeeping still runs and the
                            // storing error is then rethrown instead of returning DONE.
                            ThreadLocal threadLocal = DispatchContext.currentHandler;
                            takePendingError = DispatchContext.takePendingError();
                            Throwable errorObject = (Throwable) takePendingError.first;
                            boolean isGlobalExit = (boolean) takePendingError.second;
                            Boolean isCoerced = DispatchContext.isCoerced();
                            scheduledEvent = new ScheduledEvent(id, timestamp, "exec", isCoerced, bl, expired, errorObject);
                            if (owner != null) {
                                owner.execQueue.record(scheduledEvent);
                                owner.pendingIds.remove(id);
                            }
                            if (parent != null) {
                                parent.getRequestStats().record(scheduledEvent);
                            }
                            DispatchContext.rethrowSuppressed(id, errorObject, isGlobalExit);
                            throw error;
                        }

                        // After a stored failure, the pending error taken here is the one just
                        // stored, so the event records it.
                        takePendingError = DispatchContext.takePendingError();
                        Throwable evt = (Throwable) takePendingError.first;
                        boolean bl2 = (boolean) takePendingError.second;
                        Boolean bl3 = DispatchContext.isCoerced();
                        scheduledEvent = new ScheduledEvent(id, timestamp, "exec", bl3, bl, expired, evt);
                        if (owner != null) {
                            owner.execQueue.record(scheduledEvent);
                            owner.pendingIds.remove(id);
                        }
                        if (parent != null) {
                            parent.getRequestStats().record(scheduledEvent);
                        }
                        // rethrowSuppressed gets the id, the pending error and the flag taken with
                        // it; DONE is returned only if it returns normally.
                        DispatchContext.rethrowSuppressed(id, evt, bl2);

                        return LifecycleState.DONE;
                    }

                    ThreadLocal threadLocal = DispatchContext.currentHandler;
                    // The success path runs the same bookkeeping with whatever takePendingError
                    // returns.
                    takePendingError = DispatchContext.takePendingError();
                    Throwable evt = (Throwable) takePendingError.first;
                    boolean bl4 = (boolean) takePendingError.second;
                    Boolean bl5 = DispatchContext.isCoerced();
                    scheduledEvent = new ScheduledEvent(id, timestamp, "exec", bl5, bl, expired, evt);
                    if (owner != null) {
                        owner.execQueue.record(scheduledEvent);
                        owner.pendingIds.remove(id);
                    }
                    if (parent != null) {
                        parent.getRequestStats().record(scheduledEvent);
                    }
                    DispatchContext.rethrowSuppressed(id, evt, bl4);
                }
                // Dropped jobs and executed jobs both return DONE.
                return LifecycleState.DONE;
            // Same flow as the default branch; only the handler call differs.
            case 0:
                expirable = target instanceof Expirable ? (Expirable) target : null;
                expired = expirable != null && expirable.isExpired();
                if (expired && id != 110) {
                    ThreadLocal threadLocal = DispatchContext.currentHandler;
                    DelegatingLogger delegatingLogger = DispatchContext.getLogger();
                    if (delegatingLogger != null) {
                        Logger2 logger2 = delegatingLogger.delegate;
                        if (logger2.isEnabled(5)) {
                            String string = "!dispatch: " + label + " ~ " + target;
                            PaymentClient client = ByteList.defaultContext;
                            String lazyMessageError = string != null ? string.toString() : null;
                            Throwable throwable = new IllegalStateException(lazyMessageError, (Throwable) null);
                            ErrorUtils.attachStackTrace(throwable, client);
                            LogRecord2 logRecord2 = logger2.recordError(throwable, "Cannot dispatch, disposed: %s ~ %s", label, target);
                            if (logRecord2 != null) {
                                delegatingLogger.endSpan(logger2.getTag(), 5, logRecord2);
                            } else if (logRecord2 != null) {
                                delegatingLogger.logObject(5, logRecord2, logger2.getTag());
                            }
                        }
                    }
                } else {

                    if (owner != null) {
                        ConcurrentLinkedDeque<Integer> pendingIds = owner.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(id);
                        }
                    }

                    long timestamp = System.currentTimeMillis();

                    try {
                        JobRequest request = (JobRequest) target;
                        // The payload is cast to String, so a payload of another type fails inside
                        // the try and is reported as a pending error.
                        handler.notifyListeners(sender, (String) payload);
                    } catch (Throwable throwable) {

                        try {
                            ThreadLocal threadLocal = DispatchContext.currentHandler;
                            DispatchContext.setPendingError(new Pair(throwable, false));
                        } catch (Throwable error) {
                            ThreadLocal threadLocal = DispatchContext.currentHandler;
                            takePendingError = DispatchContext.takePendingError();
                            Throwable errorObject = (Throwable) takePendingError.first;
                            boolean isGlobalExit = (boolean) takePendingError.second;
                            Boolean isCoerced = DispatchContext.isCoerced();
                            scheduledEvent = new ScheduledEvent(id, timestamp, "exec", isCoerced, bl, expired, errorObject);
                            if (owner != null) {
                                owner.execQueue.record(scheduledEvent);
                                owner.pendingIds.remove(id);
                            }
                            if (parent != null) {
                                parent.getRequestStats().record(scheduledEvent);
                            }
                            DispatchContext.rethrowSuppressed(id, errorObject, isGlobalExit);
                            throw error;
                        }

                        takePendingError = DispatchContext.takePendingError();
                        Throwable evt = (Throwable) takePendingError.first;
                        boolean bl2 = (boolean) takePendingError.second;
                        Boolean bl3 = DispatchContext.isCoerced();
                        scheduledEvent = new ScheduledEvent(id, timestamp, "exec", bl3, bl, expired, evt);
                        if (owner != null) {
                            owner.execQueue.record(scheduledEvent);
                            owner.pendingIds.remove(id);
                        }
                        if (parent != null) {
                            parent.getRequestStats().record(scheduledEvent);
                        }
                        DispatchContext.rethrowSuppressed(id, evt, bl2);

                        return LifecycleState.DONE;
                    }

                    ThreadLocal threadLocal = DispatchContext.currentHandler;
                    takePendingError = DispatchContext.takePendingError();
                    Throwable evt = (Throwable) takePendingError.first;
                    boolean bl4 = (boolean) takePendingError.second;
                    Boolean bl5 = DispatchContext.isCoerced();
                    scheduledEvent = new ScheduledEvent(id, timestamp, "exec", bl5, bl, expired, evt);
                    if (owner != null) {
                        owner.execQueue.record(scheduledEvent);
                        owner.pendingIds.remove(id);
                    }
                    if (parent != null) {
                        parent.getRequestStats().record(scheduledEvent);
                    }
                    DispatchContext.rethrowSuppressed(id, evt, bl4);
                }
                return LifecycleState.DONE;
        }
    }
}
