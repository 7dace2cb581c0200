/*
 * A task whose behavior is selected by an int kind. It carries five untyped slots, first to fifth,
 * which each kind casts to its own types. c(), call() and invoke() all run the same switch. Kind 0
 * dispatches a request with priority and either posts the resulting action or falls back to a
 * callback. Kind 1 runs dispatchRequest and signals a Condition in finally, and kind 4 calls a
 * response handler. Kind 2 runs a channel handler under the current dispatch key and records
 * timing and errors, and any other kind builds a connection error.
 */
package app.dispatch;

import android.content.ComponentName;
import android.os.Handler;

import app.channel.ChannelHandler;
import actions.PromptStep;
import app.core.TypedHolder;
import app.connection.RowLayout;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ResponseHandler;
import app.service.ConnectionEvent;
import app.service.ConnectionException;
import app.service.ServiceManager;
import app.PersistableState;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Condition;
import base.LifecycleState;
import util.pair.Pair;
import executor.Executor2;
import support.functions.Thunk;
import support.types.BaseTask;

public final class DispatchTask extends BaseTask implements Thunk, jb.a_2 {
    /**
     * Selects the branch in invoke. The constructor chosen fixes which slot holds which type, so
     * kind and slot layout must match.
     */
    public final int kind;
    public final Object fifth;
    public final Object first;
    public final Object fourth;
    public final Object third;
    public final Object second;

    @Override
    public final Object c() {
        return invoke();
    }

    @Override
    public final Object call() {
        return invoke();
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                AbstractDispatcher manager = (AbstractDispatcher) this.first;
                JobRequest request = (JobRequest) this.second;
                // The priority arguments are 4 and 12. A non-null record is posted to the handler
                // under code 110. Otherwise the callback path runs with a TextTransformer built
                // from the fifth slot.
                ActionResult record = AbstractDispatcher.dispatchWithPriority(manager, request, 4, 12);
                if (record != null) {
                    manager.postToHandler(request, 110, false, new RequestAction(manager, request, record, 4));
                } else {
                    AbstractDispatcher.dispatchCallback(manager, request, (PersistableState) this.third, this.fourth, new TextTransformer(manager, request, (RowLayout) this.fifth));
                }
                return LifecycleState.INSTANCE;
            }
            case 1: {
                // The slot layout comes from the five-argument constructor taking a Condition.
                Condition condition = (Condition) this.fifth;
                try {
                    ((AbstractDispatcher) this.first).dispatchRequest((ResponseHandler) this.third, (JobRequest) this.second, (RequestOptions) this.fourth);
                }
                finally {
                    // Signaling in finally wakes the waiter even when dispatchRequest throws.
                    // RequestSupplier waits on this condition in one-second rounds.
                    condition.signal();
                }
                return LifecycleState.INSTANCE;
            }
            case 4: {
                // The request's response callback runs with the request's resolved options.
                JobRequest request = (JobRequest) this.second;
                ((ResponseHandler) this.third).handleResponse(request, request.getOptions());
                return LifecycleState.INSTANCE;
            }
            case 2: {
                // The slot layout comes from the constructor taking a PromptStep: second is the
                // request, first the step, fourth the payload, fifth the responder and third the
                // state.
                JobRequest req = (JobRequest) this.second;
                ChannelHandler channel = (ChannelHandler) req.channel.handler;
                PromptStep resp = (PromptStep) this.first;
                EncryptedPayload attach = (EncryptedPayload) this.fourth;
                AbstractRequest2 responder = (AbstractRequest2) this.fifth;
                PersistableState depend = (PersistableState) this.third;
                CallbackStatistics queue = req.execQueue;
                ConcurrentLinkedDeque<Integer> pend = req.pendingIds;
                // The current key is read and then cleared, so each run consumes it once. A null
                // key means there is no callback context and throws "!callback".
                Integer errorCode = DispatchContext.getCurrentKey();
                DispatchContext.setCurrentKey(errorCode, null);
                if (errorCode == null) {
                    IllegalStateException missing = new IllegalStateException("!callback", null);
                    ErrorUtils.attachStackTrace(missing, ByteList.DEFAULT);
                    throw missing;
                }
                int code = errorCode;
                String mess = ErrorMessages2.messages.format(errorCode, true);
                Handler callHandler = DispatchContext.getCurrentHandler();
                // setName is the negation of isOnHandlerLooper. It is passed on as the background
                // flag of the recorded event, or to the forwarded task.
                boolean onLooper = DispatchContext.isOnHandlerLooper(callHandler);
                boolean setName = !onLooper;
                // Work runs inline only when the current handler is an open Closeable2. A null or
                // closed handler sends it to Executor2.runNamed below.
                Closeable2 listener = callHandler instanceof Closeable2 ? (Closeable2) callHandler : null;
                if (listener != null && !listener.isClosed()) {
                    boolean disposed = req.isExpired();
                    // An expired request is logged at level 5 and not run, except when the code is
                    // 110, which still runs.
                    if (disposed && code != 110) {
                        DelegatingLogger logger2 = DispatchContext.getLogger();
                        if (logger2 != null) {
                            Logger2 delegate = logger2.delegate;
                            if (delegate.isEnabled(5)) {
                                String request = "!dispatch: " + mess + " ~ " + req;
                                IllegalStateException e = new IllegalStateException(request != null ? request.toString() : null, null);
                                ErrorUtils.attachStackTrace(e, ByteList.DEFAULT);
                                LogRecord2 r = delegate.createErrorRecord(e, "Cannot dispatch, disposed: %s ~ %s", mess, req);
                                if (r != null) {
                                    logger2.endSpan(delegate.getTag(), 5, r);
                                } else if (r != null) {
                                    logger2.logObject(5, r, delegate.getTag());
                                }
                            }
                        }
                    } else {
                        // The key stays in the pending ids while the handler runs and is removed
                        // in finally.
                        if (pend != null) {
                            pend.add(errorCode);
                        }
                        long startMs = System.currentTimeMillis();
                        try {
                            try {
                                // The state is attached to the responder before the channel
                                // handles the request, so the handler sees it.
                                responder.attachResponse(depend);
                                channel.handle(req, resp, attach, responder);
                                throw null;
                            } catch (Throwable thrown) {
                                // A throwable is stored as the pending error with flag false, so
                                // the finally block can report it with the event.
                                DispatchContext.setPendingError(new Pair(thrown, Boolean.FALSE));
                            }
                        } finally {
                            // Report the run together with the error recorded for it
                            Pair outcome = DispatchContext.takePendingError();
                            Throwable error = (Throwable) outcome.first;
                            boolean errorFlag = (Boolean) outcome.second;
                            boolean coerced = DispatchContext.isCoerced();
                            // The event carries the code, start time, label "exec", the coerced
                            // flag, setName, the expiry flag and the error.
                            ScheduledEvent task = new ScheduledEvent(code, startMs, "exec", Boolean.valueOf(coerced), setName, disposed, error);
                            queue.record(task);
                            pend.remove(errorCode);
                            listener.getOutbound().record(task);
                            // Error handling is handed to rethrowSuppressed only after the event
                            // reaches both the request queue and the listener's outbound record.
                            DispatchContext.rethrowSuppressed(code, error, errorFlag);
                        }
                    }
                } else {
                    // The run name joins code and request info. For example, code 310 and
                    // requestInfo abc give "310-abc".
                    String name = code + "-" + req.requestInfo;
                    String threadName;
                    if (listener == null || (threadName = listener.getName()) == null) {
                        // Used when there is no listener or it has no name.
                        threadName = "nimbus-thread";
                    }
                    // A trailing "!" marks a handler not on its looper. The forwarded task
                    // receives the request, code, listener and all slots so it can do the work
                    // later.
                    Executor2.runNamed(name, threadName.concat(!onLooper ? "!" : ""), new app.bundle.DispatchTask(req, code, req, setName, listener, mess, req, resp, attach, responder, depend));
                }
                return LifecycleState.INSTANCE;
            }
            default: {
                // Slots for this kind are a TypedHolder, a ServiceManager, a message, a
                // ComponentName and a Throwable cause. The error is built with event UNUSABLE.
                return ((TypedHolder) this.first).createError((ServiceManager) this.second, null, null, new ConnectionException((String) this.third, (ComponentName) this.fourth, ConnectionEvent.UNUSABLE, (Throwable) this.fifth));
            }
        }
    }

    /**
     * Builds kind 1: first is the dispatcher, third the handler, second the request, fourth the
     * options and fifth the condition to signal.
     */
    public DispatchTask(AbstractDispatcher om, ResponseHandler income, JobRequest req, RequestOptions options, Condition condition) {
        this.kind = 1;
        this.first = om;
        this.third = income;
        this.second = req;
        this.fourth = options;
        this.fifth = condition;
    }

    /**
     * Builds kind 2. The kind is fixed to match this layout.
     */
    public DispatchTask(JobRequest req, PromptStep depend, EncryptedPayload home, AbstractRequest2 resp, PersistableState attach) {
        this.kind = 2;
        this.second = req;
        this.first = depend;
        this.fourth = home;
        this.fifth = resp;
        this.third = attach;
    }

    /**
     * Kind 4 layout: second the request, third its response callback and fourth the callback's
     * tag.
     */
    public DispatchTask(int kind, JobRequest request, ResponseHandler callback, String tag) {
        // The kind comes from the caller. first and fifth stay null in this layout.
        this.kind = kind;
        this.first = null;
        this.second = request;
        this.third = callback;
        this.fourth = tag;
        this.fifth = null;
    }

    /**
     * A general layout where the kind comes last. It is used by kind 0 and by the error-building
     * default branch.
     */
    public DispatchTask(Object first, Object second, Object third, Object fourth, Serializable fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

}
