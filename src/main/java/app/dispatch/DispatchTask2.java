/*
 * Runs one dispatch callback as a task, with the phase set by the constructor chosen: 0 calls a
 * RequestHandler, 1 a ResponseHandler and 2 a FailureHandler. Phases 0 and 1 first check whether
 * their target has expired; if it has, they only log a warning and skip the handler. Around each
 * handler call, a code is added to a job's pendingIds and any thrown error is handed to
 * DispatchContext. A timed ScheduledEvent is then recorded in the exec statistics and the
 * listener's outbound statistics before DispatchContext.rethrowSuppressed runs. Every phase
 * returns LifecycleState.DONE.
 */
package app.dispatch;

import app.data.Expirable;
import app.log2.DelegatingLogger;
import app.payment.FailureHandler;
import app.payment.RequestHandler;
import app.payment.ResponseHandler;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import logging.LogRecord2;
import logger.Logger2;
import support.types.BaseTask;
import app.dispatch2.DispatchAction;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The fields are shared by all three phases, but their meaning changes per phase. For example,
 * payload holds the name string in phases 0 and 1 but the FailureHandler in phase 2, and action
 * holds the handler in phases 0 and 1 but the target JobRequest in phase 2.
 */
public final class DispatchTask2 extends BaseTask implements Callable {
    public final Object other;
    public final JobRequest request;
    public final boolean notify;
    public final Closeable2 listener;
    public final Object payload;
    public final Object action;
    public final Disposable manager;
    public final Object arg;
    public final int phase;

    /**
     * Phase 0: other is the dispatch action whose expiry gates the call. The job, which may be
     * null, receives the pending code and the event. The handler is called with the dispatcher and
     * ctx.
     */
    public DispatchTask2(DispatchAction command, JobRequest job, boolean debug, Closeable2 listener, String source, RequestHandler onSuccess, AbstractDispatcher dispatcher, Object ctx) {
        this.phase = 0;
        this.other = command;
        this.request = job;
        this.notify = debug;
        this.listener = listener;
        this.payload = source;
        this.action = onSuccess;
        this.manager = dispatcher;
        this.arg = ctx;
    }

    /**
     * Phase 1: expiry is checked on job, while request must be a non-null JobRequest whose exec
     * statistics and pendingIds are used. The handler receives the dispatcher argument, here a
     * JobRequest, together with ctx.
     */
    public DispatchTask2(JobRequest job, JobRequest request, boolean debug, Closeable2 listener, String source, ResponseHandler onSuccess, JobRequest dispatcher, RequestOptions ctx) {
        this.phase = 1;
        this.request = job;
        this.other = request;
        this.notify = debug;
        this.listener = listener;
        this.payload = source;
        this.action = onSuccess;
        this.manager = dispatcher;
        this.arg = ctx;
    }

    /**
     * Phase 2: the FailureHandler is stored in payload and is called with the dispatcher, the
     * target and the failure. Expiry of job is only recorded in the event, never checked.
     */
    public DispatchTask2(JobRequest job, JobRequest request, boolean debug, Closeable2 listener, String source, FailureHandler onFailure, AbstractDispatcher dispatcher, JobRequest target, ActionResult failure) {
        this.phase = 2;
        this.request = job;
        this.other = request;
        this.notify = debug;
        this.listener = listener;
        this.payload = onFailure;
        this.manager = dispatcher;
        this.action = target;
        this.arg = failure;
    }

    @Override
    public Object call() {
        switch (this.phase) {
            case 0: {
                String name = (String) this.payload;
                Integer code = 350;
                DispatchAction command = (DispatchAction) this.other;
                // Commands that do not implement Expirable are treated as not expired.
                Expirable expirable = command instanceof Expirable ? (Expirable) command : null;
                boolean isExpired = expirable != null && expirable.isExpired();
                if (isExpired) {
                    // Disposed targets are only reported, never dispatched.
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 target = logger.delegate;
                        // Nothing is built unless level 5 is loggable. The exception is created
                        // only to carry a stack trace into the log record and is never thrown.
                        if (target.isLoggable(5)) {
                            String message = "!dispatch: " + name + " ~ " + command;
                            PaymentClient client = ByteList.context;
                            IllegalStateException error = new IllegalStateException(message, null);
                            ErrorUtils.attachStackTrace(error, client);
                            LogRecord2 event = target.format(error, "Cannot dispatch, disposed: %s ~ %s", name, command);
                            if (event != null) {
                                logger.write(target.getTag(), 5, event);
                            } else if (event != null) {
                                logger.writeDeferred(5, event, target.getTag());
                            }
                        }
                    }
                } else {
                    JobRequest request = this.request;
                    if (request != null) {
                        ConcurrentLinkedDeque pending = request.pendingIds;
                        if (pending != null) {
                            // The code stays in pending only while the handler runs, because the
                            // finally block removes it. So pendingIds lists the callbacks
                            // currently executing.
                            pending.add(code);
                        }
                    }
                    // The start time is read just before the handler call and passed to the event.
                    long start = System.currentTimeMillis();
                    try {
                        ((RequestHandler) this.action).handleDefault((AbstractDispatcher) this.manager, null, null, this.arg);
                    } catch (Throwable e) {
                        // A thrown error is stored with handled set to false, so the finally block
                        // picks it up through takePendingError like any other pending error.
                        DispatchContext.setPendingError(new Pair(e, Boolean.FALSE));
                    } finally {
                        // The pending error is taken on both the normal and the exceptional path,
                        // so a single event records the outcome either way.
                        Pair failure = DispatchContext.takePendingError();
                        Throwable error = (Throwable) failure.first;
                        boolean handled = (Boolean) failure.second;
                        boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(350, start, "exec", Boolean.valueOf(coerced), this.notify, isExpired, error);
                        if (request != null) {
                            request.execQueue.record(event);
                            request.pendingIds.remove(code);
                        }
                        Closeable2 listener = this.listener;
                        if (listener != null) {
                            listener.getOutbound().record(event);
                        }
                        // The event is recorded before rethrowSuppressed, so the statistics are
                        // kept even when the error is rethrown.
                        DispatchContext.rethrowSuppressed(350, error, handled);
                    }
                }
                return LifecycleState.DONE;
            }
            case 1: {
                String name = (String) this.payload;
                JobRequest target = (JobRequest) this.other;
                CallbackStatistics execQueue = target.execQueue;
                ConcurrentLinkedDeque pending = target.pendingIds;
                Integer code = 310;
                // Expiry is checked on the request field, while the statistics and pending ids
                // come from other.
                boolean isExpired = this.request.isExpired();
                if (isExpired) {
                    // Disposed targets are only reported, never dispatched.
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isLoggable(5)) {
                            String message = "!dispatch: " + name + " ~ " + this.request;
                            PaymentClient client = ByteList.context;
                            IllegalStateException error = new IllegalStateException(message, null);
                            ErrorUtils.attachStackTrace(error, client);
                            LogRecord2 event = delegate.format(error, "Cannot dispatch, disposed: %s ~ %s", name, this.request);
                            if (event != null) {
                                logger.write(delegate.getTag(), 5, event);
                            } else if (event != null) {
                                logger.writeDeferred(5, event, delegate.getTag());
                            }
                        }
                    }
                } else {
                    if (pending != null) {
                        pending.add(code);
                    }
                    long start = System.currentTimeMillis();
                    try {
                        ((ResponseHandler) this.action).handleResponse((JobRequest) this.manager, (RequestOptions) this.arg);
                    } catch (Throwable e) {
                        DispatchContext.setPendingError(new Pair(e, Boolean.FALSE));
                    } finally {
                        Pair failure = DispatchContext.takePendingError();
                        Throwable error = (Throwable) failure.first;
                        boolean handled = (Boolean) failure.second;
                        boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(310, start, "exec", Boolean.valueOf(coerced), this.notify, isExpired, error);
                        execQueue.record(event);
                        pending.remove(code);
                        Closeable2 listener = this.listener;
                        if (listener != null) {
                            listener.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(310, error, handled);
                    }
                }
                return LifecycleState.DONE;
            }
            default: {
                JobRequest target = (JobRequest) this.other;
                CallbackStatistics execQueue = target.execQueue;
                ConcurrentLinkedDeque pending = target.pendingIds;
                Integer code = 110;
                // This phase does not skip expired jobs; expiry only goes into the event.
                boolean isExpired = this.request.isExpired();
                if (pending != null) {
                    pending.add(code);
                }
                long start = System.currentTimeMillis();
                try {
                    ((FailureHandler) this.payload).handleFailure((AbstractDispatcher) this.manager, (JobRequest) this.action, (ActionResult) this.arg);
                } catch (Throwable e) {
                    DispatchContext.setPendingError(new Pair(e, Boolean.FALSE));
                } finally {
                    Pair failure = DispatchContext.takePendingError();
                    Throwable error = (Throwable) failure.first;
                    boolean handled = (Boolean) failure.second;
                    boolean coerced = DispatchContext.isCoerced();
                    ScheduledEvent event = new ScheduledEvent(110, start, "exec", Boolean.valueOf(coerced), this.notify, isExpired, error);
                    execQueue.record(event);
                    pending.remove(code);
                    Closeable2 listener = this.listener;
                    if (listener != null) {
                        listener.getOutbound().record(event);
                    }
                    DispatchContext.rethrowSuppressed(110, error, handled);
                }
                return LifecycleState.DONE;
            }
        }
    }
}
