/*
 * Runs one of several dispatcher jobs, picked by kind, when c() is called. Four constructors fill
 * the same five Object slots in different orders, and two of them fix kind at 2 or 1. Kind 0
 * dispatches an action: it either hands a ready result back through a kind-2 task or opens a
 * connection and returns whether connect succeeded. Kind 1 aborts a job request, marking it
 * ABORTED in the dispatcher's cache when the checks allow, and posts a follow-up task on every
 * path. Kinds 2 to 4 each forward their slots to one dispatcher call, and the remaining kinds run
 * a channel action inline with timing and error capture or hand it to Executor2.
 */
package app.dispatch;

import android.os.Handler;

import app.PersistableState;
import app.dispatch2.DispatchAction;
import app.action.DispatchStep;
import app.bundle.RemoteSyncTask;
import app.connection.ClientConnector;
import app.connection.Config;
import app.connection.ConnectionRequest;
import app.connection.ReplyCallback;
import executor.Executor2;
import app.handlers.ActionDescriptor;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ErrorHandler;
import app.payment.PaymentTarget;
import app.payment.ProcessingStatus;
import app.payment.ResponseHandler;
import app.payment.SuccessHandler;
import app.state.StateHolder;
import billing.OrderKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task of the dispatcher holding a variant number plus a small bag of Object slots.
 * The body switches on {@code kind}; the meaning of the slots depends on the variant.
 * Variants 0 and 1 run under the lock held in {@code payload}; variants 5 and 6 run a
 * callback on the current handler thread or hand it over to another thread.
 */
public final class TaskRunnable extends kb.d_2 implements jb.a_2 {

    /**
     * Selects the branch in c(): 0 through 5 have their own cases, and any other value takes the
     * default branch.
     */
    public final int kind;
    /**
     * Holds the ReentrantLock for kinds 0 and 1, Capabilities for kind 2, an ErrorHandler for kind
     * 4, and the JobRequest for kind 3, kind 5 and the default branch.
     */
    public final Object payload;
    /**
     * Holds the AbstractDispatcher for kinds 0 to 4, a RemoteSyncTask for kind 5 and an OrderKey
     * for the default branch.
     */
    public final Object owner;
    /**
     * Holds a DispatchAction for kinds 0 and 2, a JobRequest for kinds 1 and 4, a ResponseHandler
     * for kind 3, a PersistableState for kind 5 and an AbstractRequest2 for the default branch.
     */
    public final Object argument;
    /**
     * Holds a SuccessHandler for kind 0, an ActionResult for kind 1, the result object for kind 2,
     * a String tag for kind 3, RequestOptions for kind 4, an entries List for kind 5 and a
     * PersistableState for the default branch.
     */
    public final Object extra;

    /**
     * Stores every slot exactly as passed, so the caller must supply the types that the chosen
     * kind casts to in c().
     */
    public TaskRunnable(int kind, Object payload, Object owner, Object argument, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Takes the same slots as the first constructor, but types owner as an AbstractDispatcher and
     * puts kind last.
     */
    public TaskRunnable(AbstractDispatcher owner, Object payload, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Fixes kind at 2 and places action, caps and obj where case 2 reads them. Case 0 builds its
     * reply task through this constructor with null caps.
     */
    public TaskRunnable(AbstractDispatcher owner, DispatchAction action, Capabilities caps, Object obj) {
        this.kind = 2;
        this.owner = owner;
        this.argument = action;
        this.payload = caps;
        this.extra = obj;
    }

    /**
     * Fixes kind at 1 and places the lock, request, dispatcher and record where case 1 expects
     * them.
     */
    public TaskRunnable(ReentrantLock lock, JobRequest request, AbstractDispatcher dispatcher, ActionResult record) {
        this.kind = 1;
        this.payload = lock;
        this.argument = request;
        this.owner = dispatcher;
        this.extra = record;
    }

    @Override
    public final Object c() {
        switch (this.kind) {
            case 0: {
                DispatchTarget target = null;
                DispatchAction action = (DispatchAction)this.argument;
                AbstractDispatcher dispatcher = (AbstractDispatcher)this.owner;
                ReentrantLock lock = (ReentrantLock) this.payload;
                System.currentTimeMillis();
                boolean locked = false;
                // Waits up to one second for the lock. If that times out, or the wait is
                // interrupted, it falls back to an unbounded lock(), so the body always runs
                // holding the lock that the finally block releases.
                try {
                    locked = lock.tryLock(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                if (!locked) {
                    lock.lock();
                }
                try {
                    Handler handler = dispatcher.resolveHandler(action);
                    RequestValidator requestValidator = dispatcher.findContext(action);
                    // A non-null result is delivered to the action as a kind-2 task submitted on
                    // the resolved handler, and false is returned with no connection opened.
                    ActionResult result = AbstractDispatcher.dispatchWithDefaults(dispatcher, requestValidator, action);

                    if (result != null) {
                        ThreadLocal currentHandler = DispatchContext.currentHandler;

                        TaskRunnable callbackTask = new TaskRunnable(
                            dispatcher, action, (Capabilities) null, result
                        );
                        DispatchContext.submitTask(
                            handler, 110, null, 0, callbackTask, 6
                        );

                        return Boolean.FALSE;
                    }
                    // The verbose flag and start time t0 go into RequestObtainedHandler, together
                    // with extra cast to SuccessHandler.
                    boolean verbose = dispatcher.getConfig().isEnabled();
                    long t0 = System.currentTimeMillis();

                    Config config = dispatcher.getConfig();
                    RequestObtainedHandler takeCallback = new RequestObtainedHandler(
                        t0, verbose, dispatcher, (SuccessHandler) this.extra,
                        action
                    );
                    // A new AtomicBoolean, starting false, is given to ReplyCallback alongside the
                    // take callback.
                    AtomicBoolean replied = new AtomicBoolean();
                    ReplyCallback replyCallback = new ReplyCallback(replied, takeCallback);
                    ClientConnector connector = config.connector;
                    StateHolder sharedState = SharedState.instance;
                    // A missing validator, or a target that is not a DispatchTarget, leaves target
                    // null.
                    PaymentTarget paymentTarget = requestValidator != null ? requestValidator.target : null;
                    if (paymentTarget instanceof DispatchTarget) {
                        target = (DispatchTarget) paymentTarget;
                    }
                    // Without a dispatch target the connection is opened in mode 2.
                    boolean primary = target != null ? target.isPrimary() : true;
                    ConnectionRequest connectionRequest = new ConnectionRequest(
                        replyCallback, config, requestValidator, false, handler
                    );
                    // If primary is false, the connection uses mode 1. For example, a
                    // DispatchTarget whose isPrimary returns false connects in mode 1.
                    boolean connected = connector.connect(primary ? 2 : 1, connectionRequest);

                    // The result of connect becomes the task result. The lock is released in
                    // finally even if connect throws.
                    return connected ? Boolean.TRUE : Boolean.FALSE;
                } finally {
                    lock.unlock();
                    System.currentTimeMillis();
                }

            }

            case 1: {
                // Takes the lock the same way as kind 0: up to one second of tryLock, then a
                // blocking lock().
                ReentrantLock lock = (ReentrantLock) this.payload;
                AbstractDispatcher dispatcher = (AbstractDispatcher)this.owner;
                JobRequest request = (JobRequest)this.argument;
                ActionResult errorResult = (ActionResult)extra;
                System.currentTimeMillis();
                boolean lockedFlag = false;
                try {
                    lockedFlag = lock.tryLock(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                if (!lockedFlag) {
                    lock.lock();
                }
                try {
                    ProcessingStatus status = null;
                    boolean alreadyTerminal = false;
                    // alreadyTerminal becomes true when the request's state is terminal or equals
                    // COMPLETED. A null request or a null state leaves it false.
                    if ((request == null || (status = request.state) == null || !status.isTerminal()) && (request == null ? null : request.state) != ProcessingStatus.COMPLETED) {
                    } else {
                        alreadyTerminal = true;
                    }
                    String requestId = request.requestId;

                    SubsumptionCache cache = dispatcher.cache;
                    // Two LinkedHashMaps from the cache's matrix, both keyed by request id:
                    // entries is checked only for membership, and data holds JobRequest2 records
                    // that carry a status.
                    Map inFlightEntries = (LinkedHashMap) cache.matrix.entries;
                    LinkedHashMap saved = (LinkedHashMap) cache.matrix.data;
                    // Aborting needs four things: an error result, a request that is not already
                    // terminal, no saved JobRequest2 with a terminal status, and the id present in
                    // entries. For example, an id in entries whose saved copy has a non-terminal
                    // status qualifies.
                    if (errorResult != null && !alreadyTerminal) {
                        JobRequest2 cached = (JobRequest2) saved.get(requestId);
                        boolean savedRes = (cached != null && cached.status != null && cached.status.isTerminal());
                        if (!savedRes && inFlightEntries.containsKey(requestId)) {
                            AbstractDispatcher context = (AbstractDispatcher) this.owner;

                            // The request is stored as ABORTED before the log and before the
                            // follow-up RequestAction is posted.
                            context.putRequestInCache(
                                (JobRequest) this.argument, ProcessingStatus.ABORTED,
                                null, null
                            );

                            DelegatingLogger ctxLogger = dispatcher.logger;
                            if (ctxLogger != null) {
                                Logger2 delegate = ctxLogger.delegate;
                                // The success message is built only when level 4 is enabled. Its
                                // arguments are the request and the error result's sub-code and
                                // message.
                                if (delegate.isEnabled(4)) {
                                    Object[] abortArgs = new Object[] {
                                        request, errorResult.getSubCode(), errorResult.message,
                                    };
                                    LogRecord2 record = delegate.format(
                                        "Abort successful: %s -> (%d, %s)", abortArgs
                                    );
                                    if (record != null) {
                                        String tag = ctxLogger.delegate.getTag();
                                        ctxLogger.endSpan(tag, 4, record);
                                    } else if (record != null) {
                                        String tag = ctxLogger.delegate.getTag();
                                        ctxLogger.logObject(4, record, tag);
                                    }
                                }
                            }

                            AbstractDispatcher dispatcher2 = (AbstractDispatcher) this.owner;
                            JobRequest request2 = (JobRequest) this.argument;

                            // A RequestAction carrying the error result is posted through
                            // postToHandler, and true reports that the abort took effect.
                            dispatcher2.postToHandler(
                                request2, 320, false,
                                new RequestAction(
                                    request2, dispatcher2, errorResult, 2
                                )
                            );

                            return Boolean.TRUE;
                        }
                    }

                    // An error result that reaches this point failed the abort conditions, and
                    // that is logged at level 5 with the same three arguments.
                    if (errorResult != null) {
                        Object[] abortArgs = new Object[] {
                            request, errorResult.getSubCode(), errorResult.message,
                        };
                        Logger2 sessionLogger = dispatcher.logger.delegate;
                        sessionLogger.logAt(5, "Abort unsuccessful: %s -> (%d, %s)", abortArgs);
                    }

                    AbstractDispatcher dispatcher2;
                    dispatcher2 = (AbstractDispatcher) this.owner;
                    JobRequest request2 = (JobRequest) this.argument;

                    // Every path that does not abort ends here: a RequestTask without the error
                    // result is posted and false is returned. The lock is released in finally on
                    // every path, including the early true return.
                    dispatcher2.postToHandler(
                        request2, 320, false,
                        new RequestTask(
                            dispatcher2, request2, 2
                        )
                    );

                    return Boolean.FALSE;
                } finally {
                    lock.unlock();
                    System.currentTimeMillis();
                }

            }

            case 2: {
                AbstractDispatcher dispatcher = (AbstractDispatcher)this.owner;
                DispatchAction action = (DispatchAction)this.argument;
                Capabilities state = (Capabilities)this.payload;
                Object result = this.extra;
                // Passes the dispatcher, action, capabilities and stored result straight to
                // dispatchCallback. The task yields Unit.
                AbstractDispatcher.dispatchCallback(dispatcher, action, state, result, 32);
                return kotlin.Unit.INSTANCE;
            }

            case 3: {
                JobRequest jobRequest = (JobRequest)this.payload;
                AbstractDispatcher dispatcher = (AbstractDispatcher)this.owner;
                ResponseHandler callback = (ResponseHandler)this.argument;
                Object tag = this.extra;
                // Hands the job request, a null second argument and a DispatchTask to
                // runCallbackSafely. The DispatchTask is built from 4, the request, the callback
                // and the tag, so extra must be a String or null for the cast to succeed.
                dispatcher.runCallbackSafely(jobRequest, null,
                    new DispatchTask(
                        4,
                        jobRequest, callback, (String) tag
                    )
                );

                return kotlin.Unit.INSTANCE;
            }

            case 4: {
                AbstractDispatcher dispatcher = (AbstractDispatcher) this.owner;
                ErrorHandler sessionCallback = (ErrorHandler)this.payload;
                JobRequest request = (JobRequest)this.argument;

                RequestOptions requestInfo = (RequestOptions)this.extra;

                // Forwards all three slots to dispatchRequest unchanged and yields Unit.
                dispatcher.dispatchRequest(
                    sessionCallback, request, requestInfo
                );

                return kotlin.Unit.INSTANCE;
            }

            case 5: {
                JobRequest jobRequest = (JobRequest)this.payload;
                ActionDescriptor action = (ActionDescriptor) jobRequest.channel.action;

                ThreadLocal currentHandler = DispatchContext.currentHandler;

                RemoteSyncTask self = (RemoteSyncTask)this.owner;
                PersistableState sessionInfo = (PersistableState)this.argument;
                List entries = (List)this.extra;
                CallbackStatistics binding = jobRequest.execQueue;
                ConcurrentLinkedDeque active = jobRequest.pendingIds;

                // The key is read and passed to setCurrentKey with null before the null check, so
                // that call happens even when the method then throws "!callback".
                Integer taskKey = DispatchContext.getCurrentKey();
                DispatchContext.setCurrentKey(taskKey, null);

                if (taskKey == null) {
                    PaymentClient errorCode = ByteList.errorCode;

                    IllegalStateException err = new IllegalStateException("!callback", null);
                    ErrorUtils.attachStackTrace(err, errorCode);

                    throw err;
                }

                int callbackType = taskKey.intValue();
                // callbackName is the formatted key; it appears only in log text and in the
                // handed-off task.
                String callbackName = ErrorMessages2.messages.format(taskKey, true);

                Handler execTarget = DispatchContext.getCurrentHandler();
                // isDetached is the inverse of onTargetThread and is recorded in every
                // ScheduledEvent and in the handoff task.
                boolean onTargetThread = DispatchContext.isOnHandlerThread(execTarget);
                boolean isDetached = !onTargetThread;

                Closeable2 managed = execTarget instanceof Closeable2
                    ? (Closeable2) execTarget : null;

                // Runs inline only on a Closeable2 handler whose isVerbose is false. A plain
                // Handler, a null handler or a verbose Closeable2 takes the Executor2 handoff
                // instead.
                if (managed != null && !managed.isVerbose()) {
                    boolean disposed;
                    if (jobRequest.isExpired()) {
                        disposed = true;
                    } else {
                        disposed = false;
                    }
                    // An expired request is skipped, with a level-5 log, unless the callback type
                    // is 110. An expired request of type 110 still runs, and its event records
                    // disposed as true.
                    if (disposed && callbackType != 110) {
                        DelegatingLogger logger = DispatchContext.getLogger();
                        if (logger != null) {
                            Logger2 delegate = logger.delegate;
                            if (delegate.isEnabled(5)) {
                                String message = "!dispatch: " + callbackName + " ~ " + jobRequest;
                                PaymentClient errorCode = ByteList.errorCode;
                                IllegalStateException err = new IllegalStateException(message, null);
                                ErrorUtils.attachStackTrace(err, errorCode);
                                LogRecord2 record = delegate.formatWithError(
                                    err, "Cannot dispatch, disposed: %s ~ %s", callbackName, jobRequest
                                );
                                if (record != null) {
                                    logger.endSpan(delegate.getTag(), 5, record);
                                } else if (record != null) {
                                    logger.logObject(5, record, delegate.getTag());
                                }
                            }
                        }
                    } else {
                        // The key stays in pendingIds while the action runs and is removed in the
                        // finally block.
                        if (active != null) {
                            active.add(taskKey);
                        }
                        long startTime = System.currentTimeMillis();
                        try {
                            // The session state is attached to the sync task before the action
                            // executes against the request, the entries and the task itself.
                            self.attachResponse(sessionInfo);
                            action.execute(jobRequest, entries, self);
                        } catch (Throwable error) {
                            // A thrown error is stored as pending with rethrow false. The finally
                            // block reads the pending pair back whether or not anything was
                            // thrown.
                            DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
                        } finally {
                            util.pair.Pair pending = DispatchContext.takePendingError();
                            Throwable pendingError = (Throwable) pending.first;
                            boolean rethrow = (Boolean) pending.second;
                            boolean coerced = DispatchContext.isCoerced();
                            // The event holds the type, start time, the "exec" phase, the coerced
                            // flag, the detached and disposed flags and any error. It is recorded
                            // in the request's statistics and in the handler's outbound record
                            // before rethrowSuppressed runs, so it is kept even when an error is
                            // rethrown.
                            ScheduledEvent event = new ScheduledEvent(callbackType, startTime, "exec", Boolean.valueOf(coerced), isDetached, disposed, pendingError);

                            binding.record(event);
                            active.remove(taskKey);
                            managed.getOutbound().record(event);

                            DispatchContext.rethrowSuppressed(callbackType, pendingError, rethrow);
                        }
                    }
                } else {
                    // Phase joins the callback type and the request id; for example, type 110
                    // and id 7 give "110-7".
                    String phase = callbackType + "-" + jobRequest.requestId;
                    String threadName;
                    // When there is no Closeable2 or it has no name, the label is
                    // "dispatch-thread". A "!" suffix marks a caller that was not on the handler
                    // thread, as in "dispatch-thread!".
                    if (managed == null || (threadName = managed.getName()) == null) {
                        threadName = "dispatch-thread";
                    }
                    // The handoff task receives everything the inline path uses, with the job
                    // request passed three times.
                    Executor2.execute(
                        phase, threadName + (onTargetThread ? "" : "!"),
                        new DispatchTask5(
                            jobRequest, callbackType, jobRequest, isDetached, managed,
                            callbackName, self, sessionInfo, jobRequest, entries
                        )
                    );
                }

                return kotlin.Unit.INSTANCE;
            }

            // Covers kind 6 and any other unlisted value. It follows the flow of kind 5, except
            // that the action is a DispatchStep called with no arguments and the state is attached
            // to the AbstractRequest2 from argument.
            default: {

                JobRequest jobRequest = (JobRequest)this.payload;
                DispatchStep action = (DispatchStep) jobRequest.channel.action;
                ThreadLocal currentHandler = DispatchContext.currentHandler;

                OrderKey self = (OrderKey)this.owner;
                AbstractRequest2 dm = (AbstractRequest2)this.argument;
                PersistableState sessionInfo = (PersistableState)this.extra;
                CallbackStatistics binding = jobRequest.execQueue;
                ConcurrentLinkedDeque active = jobRequest.pendingIds;

                // Handles the key as kind 5 does: it is read, passed to setCurrentKey with null,
                // then checked for null.
                Integer taskKey = DispatchContext.getCurrentKey();
                DispatchContext.setCurrentKey(taskKey, null);

                if (taskKey == null) {
                    PaymentClient errorCode = ByteList.errorCode;

                    IllegalStateException err = new IllegalStateException("!callback", null);
                    ErrorUtils.attachStackTrace(err, errorCode);

                    throw err;
                }

                int callbackType = taskKey.intValue();
                String callbackName = ErrorMessages2.messages.format(taskKey, true);

                Handler execTarget = DispatchContext.getCurrentHandler();
                boolean onTargetThread = DispatchContext.isOnHandlerThread(execTarget);
                boolean isDetached = !onTargetThread;

                Closeable2 managed = (execTarget instanceof Closeable2)
                    ? (Closeable2)execTarget : null;
                // Uses the same inline condition as kind 5: a Closeable2 handler that is not
                // verbose.
                if (managed != null && !managed.isVerbose()) {
                    boolean disposed;
                    if (jobRequest.isExpired()) {
                        disposed = true;
                    } else {
                        disposed = false;
                    }
                    // As in kind 5, type 110 runs even when the request has expired; any other
                    // type is skipped and logged at level 5.
                    if (disposed && callbackType != 110) {
                        DelegatingLogger logger = DispatchContext.getLogger();
                        if (logger != null) {
                            Logger2 delegate = logger.delegate;
                            if (delegate.isEnabled(5)) {
                                String message = "!dispatch: " + callbackName + " ~ " + jobRequest;
                                PaymentClient errorCode = ByteList.errorCode;
                                IllegalStateException err = new IllegalStateException(message, null);
                                ErrorUtils.attachStackTrace(err, errorCode);
                                LogRecord2 record = delegate.formatWithError(
                                    err, "Cannot dispatch, disposed: %s ~ %s", callbackName, jobRequest
                                );
                                if (record != null) {
                                    logger.endSpan(delegate.getTag(), 5, record);
                                } else if (record != null) {
                                    logger.logObject(5, record, delegate.getTag());
                                }
                            }
                        }
                    } else {
                        if (active != null) {
                            active.add(taskKey);
                        }
                        long startTime = System.currentTimeMillis();
                        try {
                            dm.attachResponse(sessionInfo);
                            action.call();
                        } catch (Throwable error) {
                            // Stores the error as pending with rethrow false; the finally block
                            // then decides through rethrowSuppressed whether it propagates.
                            DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
                        } finally {
                            util.pair.Pair pending = DispatchContext.takePendingError();
                            Throwable pendingError = (Throwable) pending.first;
                            boolean rethrow = (Boolean) pending.second;
                            boolean coerced = DispatchContext.isCoerced();
                            ScheduledEvent event = new ScheduledEvent(callbackType, startTime, "exec", Boolean.valueOf(coerced), isDetached, disposed, pendingError);
                            // Records the event in the request statistics and the handler's
                            // outbound record before any rethrow, so it is kept even when the
                            // action failed.
                            binding.record(event);
                            active.remove(taskKey);
                            managed.getOutbound().record(event);
                            DispatchContext.rethrowSuppressed(callbackType, pendingError, rethrow);
                        }
                    }
                } else {
                    // The handoff mirrors case 5. The bundle's DispatchTask carries the order key and
                    // request object in place of the entries list.
                    String phase = callbackType + "-" + jobRequest.requestId;

                    // Unlike kind 5, this task carries the order key, the AbstractRequest2 and the
                    // session state instead of an entries list.
                    functions.Callable taskAction = new app.bundle.DispatchTask(
                        jobRequest, callbackType, jobRequest, isDetached,
                        managed,
                        callbackName, jobRequest, self, dm, sessionInfo
                    );

                    String threadName;
                    // Uses the same thread label rule as kind 5: the handler's name or
                    // "dispatch-thread", with "!" appended when off the handler thread.
                    if (managed == null || (threadName = managed.getName()) == null) {
                        threadName = "dispatch-thread";
                    }
                    Executor2.execute(
                        phase, threadName + (onTargetThread ? "" : "!"),
                        taskAction
                    );
                }

                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
