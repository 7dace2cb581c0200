/*
 * One no-argument task type whose kind field picks one of several actions, each reading the
 * untyped owner, target and payload slots as different types. The actions are: reporting a bound
 * service connection as unusable, dispatching an action, and delivering a result that case 0 posts
 * back as a kind-1 task. The others run success handlers or listener callbacks for a job request,
 * finish a request under a lock, forward to a two-argument function, and answer a connection ping.
 * The handler and listener cases share one pattern. The current handler decides whether the work
 * runs inline, is skipped with a warning for an expired request, or is submitted to Executor2.
 * Each inline run adds its status code to the request's pending set and records a timing event.
 * The pending set and the recorded events are shared with code outside this class.
 */
package app.dispatch;

import android.content.Intent;
import android.os.Handler;

import app.dispatch2.DispatchAction;
import app.bundle.AbortResponseHandler;
import app.connection.ClientConnection;
import app.connection.ClientConnector;
import app.connection.Config;
import app.connection.ConnectionCallback;
import app.connection.Ping;
import app.connection.ActionRunnable;
import app.connection.Pinger;
import app.connection.ReplyCallback;
import app.connection.PingRequestBuilder;
import app.core.TypedHolder;
import app.data.TimedValue;
import app.db.CommonUtils;
import executor.Executor2;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.keys.ShortLimits;
import logging.LogRecord2;
import logger.Logger2;
import app.log2.DelegatingLogger;
import app.payment.RequestHandler;
import app.payment.RequestState;
import app.payment.ErrorHandler;
import app.payment.ResultException;
import app.payment.SuccessHandler;
import app.ProtocolVersion;
import app.service.ConnectionEvent;
import app.service.ConnectionException;
import app.service.ServiceManager;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds three untyped slots whose meaning depends on kind; a kind paired with the wrong slot types
 * fails with ClassCastException only when c() runs.
 */
public final class DispatchTask6 extends kb.d_2 implements jb.a_2 {

    /**
     * Selects the branch in c(): values 0 to 6 pick a case, and any other value falls to the
     * default service-connection check.
     */
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object payload;

    /**
     * Builds a kind-5 task that later calls mapper.d(target, obj); mapper must also be a kb.d_2,
     * because it is cast to that type when stored.
     */
    public DispatchTask6(final jb.p_2 mapper, final LogConfig target, final Object obj) {
        kind = 5;
        owner = (kb.d_2) mapper;
        this.target = target;
        payload = obj;
    }
    
    /**
     * Stores the slots as given without checks; callers must pair each kind with the slot types
     * its case casts to.
     */
    public DispatchTask6(final int kind, final Object owner, final Object target, final Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object c() {
        switch (kind) {
            // The connection is reported unusable only while the manager's bound intent is this
            // intent (kb.c_2.a) and no connection is available. Otherwise nothing is delivered.
            default: {
                final ServiceManager serviceBinder = (ServiceManager)owner;
                final TimedValue intent = serviceBinder.intent;
                final Intent intent2 = (Intent)target;
                if (intent.hasValue() && kb.c_2.a(intent.getValue(), intent2) && !serviceBinder.isAvailable()) {
                    // The exception message combines the configured timeout in milliseconds with a
                    // fixed prefix and carries the intent's component and the UNUSABLE event; the
                    // fallback is created for the holder passed as payload.
                    serviceBinder.createFallback((TypedHolder)payload, new ConnectionException(CommonUtils.concatWithLong(serviceBinder.config.timeoutMillis, "__9a607b9eee41c1dbf9d6e4e6ba0b6468e873b681c67f58ab8759647ccff47397__ - "), intent2.getComponent(), ConnectionEvent.UNUSABLE, null));
                }
                return kotlin.Unit.INSTANCE;
            }
            // Dispatches an action: a result already available from the defaults is posted as a
            // kind-1 task, otherwise a connection is opened whose reply reaches a
            // RequestObtainedHandler.
            case 0: {
                final AbstractDispatcher abstractDispatcher = (AbstractDispatcher)owner;
                final DispatchAction dispatchAction = (DispatchAction)target;
                final Handler handler = abstractDispatcher.resolveHandler(dispatchAction);
                final RequestValidator context = abstractDispatcher.findContext(dispatchAction);
                final ActionResult dispatchWithDefaults = AbstractDispatcher.dispatchWithDefaults(abstractDispatcher, context, dispatchAction);
                boolean connected = false;
                if (dispatchWithDefaults != null) {
                    // The posted task keeps this dispatcher and action and carries the result as
                    // payload, so case 1 delivers it on the resolved handler; connected stays
                    // false on this path.
                    DispatchContext.submitTask(handler, 110, null, 0, new DispatchTask6(1, abstractDispatcher, dispatchAction, dispatchWithDefaults), 6);
                }
                else {
                    final boolean verbose = abstractDispatcher.getConfig().isVerbose();
                    final long currentTimeMillis = System.currentTimeMillis();
                    final Config config = abstractDispatcher.getConfig();
                    // Captures the start time and verbose flag at dispatch time and hands them,
                    // with the payload SuccessHandler and the action, to the handler that receives
                    // the reply.
                    final RequestObtainedHandler requestObtainedHandler = new RequestObtainedHandler(currentTimeMillis, verbose, abstractDispatcher, (SuccessHandler)payload, dispatchAction);
                    final AtomicBoolean atomicBoolean = new AtomicBoolean();
                    final ReplyCallback replyCallback = new ReplyCallback(atomicBoolean, requestObtainedHandler);
                    final ClientConnector connector = config.connector;
                    final ErrorHandler requester;
                    if (context != null) {
                        requester = context.owner;
                    }
                    else {
                        requester = null;
                    }
                    final Abortable abortable;
                    // Only an Abortable owner of the context can make the request count as not
                    // expired; a missing context or any other owner type counts as expired.
                    if (requester instanceof Abortable) {
                        abortable = (Abortable)requester;
                    }
                    else {
                        abortable = null;
                    }
                    final boolean expired = abortable != null ? abortable.isExpired() : true;
                    final ConnectionCallback connectionCallback = new ConnectionCallback(replyCallback, config, context, false, handler);
                    // Mode 2 is requested when expired, 1 otherwise; for example a null context
                    // gives requester null, abortable null, expired true and mode 2.
                    connected = connector.connect(expired ? 2 : 1, connectionCallback);
                }
                return connected;
            }
            case 1: {
                // Completes the path from case 0 by handing the stored result for the action to
                // the dispatcher's callback, with null as the third argument.
                AbstractDispatcher.dispatchCallback((AbstractDispatcher)owner, (DispatchAction)target, null, (ActionResult)payload, 34);
                return kotlin.Unit.INSTANCE;
            }

            // Runs two success handlers for the job request in turn: the one the client holds for
            // the request under status 300, then the payload handler under status 10.
            case 2: {
                final AbstractDispatcher dispatcher = (AbstractDispatcher)owner;
                final JobRequest jobRequest = (JobRequest)target;
                final SuccessHandler successHandler = (SuccessHandler)payload;
                // The logger is only checked for null around the entry log; level 4 logging is
                // skipped when disabled or when no record is produced.
                final DelegatingLogger logger = dispatcher.logger;
                final Integer code = 300;
                // Status reported on failure: 300 while the registered handler runs, 10 for the given one
                int failureCode = 300;
                try {
                    if (logger != null) {
                        final Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(4)) {
                            final LogRecord2 newSequence = delegate.entry("Request obtained: %s -> %s", jobRequest, dispatcher);
                            if (newSequence != null) {
                                logger.endSpan(delegate.getTag(), 4, newSequence);
                            }
                            else if (newSequence != null) {
                                logger.logObject(4, newSequence, delegate.getTag());
                            }
                        }
                    }
                    // When the client has no SuccessHandler for this request, or the request is
                    // null, the status-300 run is skipped and control goes straight to the payload
                    // handler.
                    final SuccessHandler success = (SuccessHandler)dispatcher.client.findComponent(jobRequest, SuccessHandler.class);
                    if (success != null && jobRequest != null) {
                        // Holds the status codes currently executing for the request; a code is
                        // added before its handler runs and removed in the finally block.
                        final ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                        // Readable label for the status, used in the disposed-request warning and
                        // handed to the executor job.
                        final String format = ErrorMessages2.messages.format(code, true);
                        final Handler currentHandler = DispatchContext.getCurrentHandler();
                        // offLooper marks a run that is not on the handler's looper; it is stored
                        // in the recorded event and appends a '!' to the executor thread name.
                        final boolean onHandlerLooper = DispatchContext.isOnHandlerLooper(currentHandler);
                        final boolean offLooper = !onHandlerLooper;
                        final Closeable2 closeable;
                        if (currentHandler instanceof Closeable2) {
                            closeable = (Closeable2)currentHandler;
                        }
                        else {
                            closeable = null;
                        }
                        // Inline execution needs a current handler that is a non-verbose
                        // Closeable2; a null, foreign or verbose handler sends the work to the
                        // executor instead.
                        if (closeable != null && !closeable.isVerbose()) {
                            // The expired state is read once and used both to skip the run and as
                            // the paused flag of the recorded event.
                            final boolean paused = jobRequest.isExpired();
                            if (paused) {
                                final DelegatingLogger threadLogger = DispatchContext.getLogger();
                                if (threadLogger != null) {
                                    final Logger2 delegate = threadLogger.delegate;
                                    if (delegate.isEnabled(5)) {
                                        // The exception is only built to carry a stack trace into
                                        // the level-5 warning; it is not thrown, so the skipped
                                        // run does not fail the request.
                                        final IllegalStateException ex = new IllegalStateException("!dispatch: " + format + " ~ " + jobRequest, null);
                                        final PaymentClient defaultClient = ByteList.defaultClient;
                                        ErrorUtils.attachStackTrace(ex, defaultClient);
                                        final LogRecord2 newSequence = delegate.errorEntry(ex, "Cannot dispatch, disposed: %s ~ %s", format, jobRequest);
                                        if (newSequence != null) {
                                            threadLogger.endSpan(delegate.getTag(), 5, newSequence);
                                        }
                                        else if (newSequence != null) {
                                            threadLogger.logObject(5, newSequence, delegate.getTag());
                                        }
                                    }
                                }
                            }
                            else {
                                if (pendingIds != null) {
                                    pendingIds.add(code);
                                }
                                final long startedAt = System.currentTimeMillis();
                                try {
                                    // A handler error is not thrown here; it is stored as the
                                    // pending error with a false flag so the finally block can
                                    // record the run before rethrowing.
                                    try {
                                        success.handleSuccess(jobRequest);
                                    }
                                    catch (Throwable error) {
                                        DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
                                    }
                                }
                                finally {
                                    // Records the run and rethrows whatever error it left behind
                                    final util.pair.Pair pending = DispatchContext.takePendingError();
                                    final Throwable suppressed = (Throwable)pending.first;
                                    final boolean pendingFlag = (Boolean)pending.second;
                                    final boolean coerced = DispatchContext.isCoerced();
                                    // The event holds the status, start time, the "exec" phase,
                                    // the coerced flag, the off-looper flag, the paused flag and
                                    // any error, and is written both to the request's exec queue
                                    // and to the handler's outbound record.
                                    final ScheduledEvent scheduledEvent = new ScheduledEvent(300, startedAt, "exec", Boolean.valueOf(coerced), offLooper, paused, suppressed);
                                    jobRequest.execQueue.record(scheduledEvent);
                                    pendingIds.remove(code);
                                    closeable.getOutbound().record(scheduledEvent);
                                    // If this rethrows, the outer catch turns the error into a
                                    // failure response using the current failureCode, which is 300
                                    // at this point.
                                    DispatchContext.rethrowSuppressed(300, suppressed, pendingFlag);
                                }
                            }
                        }
                        else {
                            // Executor key joins status and request id; for example status 300 and
                            // request id 42 give "300-42".
                            final String key = "300-" + jobRequest.requestId;
                            String name;
                            if (closeable != null) {
                                name = closeable.getName();
                                if (name == null) {
                                    name = "acme-thread";
                                }
                            }
                            else {
                                name = "acme-thread";
                            }
                            // Thread name is the handler's name or a default, with '!' appended
                            // off the looper, so "main" becomes "main!"; DispatchTask3 receives
                            // the same data plus a trailing 1 here and 0 for the payload handler.
                            Executor2.submit(key, name.concat(!onHandlerLooper ? "!" : ""), new DispatchTask3(jobRequest, jobRequest, offLooper, closeable, format, success, jobRequest, 1));
                        }
                    }
                    // Switching the code before the second run makes errors from the payload
                    // handler report status 10, while errors raised during the first run still
                    // report 300.
                    failureCode = 10;
                    // Same inline, skip or executor choice as above, applied to the payload
                    // handler; the run only happens for a non-null request.
                    if (jobRequest != null) {
                        final Integer fallbackCode = 10;
                        final String format = ErrorMessages2.messages.format(fallbackCode, true);
                        final Handler currentHandler = DispatchContext.getCurrentHandler();
                        final boolean onHandlerLooper = DispatchContext.isOnHandlerLooper(currentHandler);
                        final boolean offLooper = !onHandlerLooper;
                        final Closeable2 closeable;
                        if (currentHandler instanceof Closeable2) {
                            closeable = (Closeable2)currentHandler;
                        }
                        else {
                            closeable = null;
                        }
                        if (closeable != null && !closeable.isVerbose()) {
                            final boolean paused = jobRequest.isExpired();
                            if (paused) {
                                final DelegatingLogger threadLogger = DispatchContext.getLogger();
                                if (threadLogger != null) {
                                    final Logger2 delegate = threadLogger.delegate;
                                    if (delegate.isEnabled(5)) {
                                        final IllegalStateException ex = new IllegalStateException("!dispatch: " + format + " ~ " + jobRequest, null);
                                        final PaymentClient defaultClient = ByteList.defaultClient;
                                        ErrorUtils.attachStackTrace(ex, defaultClient);
                                        final LogRecord2 newSequence = delegate.errorEntry(ex, "Cannot dispatch, disposed: %s ~ %s", format, jobRequest);
                                        if (newSequence != null) {
                                            threadLogger.endSpan(delegate.getTag(), 5, newSequence);
                                        }
                                        else if (newSequence != null) {
                                            threadLogger.logObject(5, newSequence, delegate.getTag());
                                        }
                                    }
                                }
                            }
                            else {
                                final ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                                if (pendingIds != null) {
                                    pendingIds.add(10);
                                }
                                final long startedAt = System.currentTimeMillis();
                                try {
                                    try {
                                        successHandler.handleSuccess(jobRequest);
                                    }
                                    catch (Throwable error) {
                                        DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
                                    }
                                }
                                finally {
                                    final util.pair.Pair pending = DispatchContext.takePendingError();
                                    final Throwable suppressed = (Throwable)pending.first;
                                    final boolean pendingFlag = (Boolean)pending.second;
                                    final boolean coerced = DispatchContext.isCoerced();
                                    // Recorded with status 10 so the exec queue distinguishes this
                                    // run from the status-300 run above.
                                    final ScheduledEvent scheduledEvent = new ScheduledEvent(10, startedAt, "exec", Boolean.valueOf(coerced), offLooper, paused, suppressed);
                                    jobRequest.execQueue.record(scheduledEvent);
                                    jobRequest.pendingIds.remove(Integer.valueOf(10));
                                    closeable.getOutbound().record(scheduledEvent);
                                    DispatchContext.rethrowSuppressed(10, suppressed, pendingFlag);
                                }
                            }
                        }
                        else {
                            // For example request id 42 gives the executor key "10-42".
                            final String key = "10-" + jobRequest.requestId;
                            String name;
                            if (closeable == null || (name = closeable.getName()) == null) {
                                name = "acme-thread";
                            }
                            Executor2.submit(key, name.concat(!onHandlerLooper ? "!" : ""), new DispatchTask3(jobRequest, jobRequest, offLooper, closeable, format, successHandler, jobRequest, 0));
                        }
                    }
                }
                catch (Throwable t) {
                    // Any throwable from either run lands here, including an error rethrown from a
                    // finally block, and is logged at level 6.
                    logger.logThrowable(6, t, "Dispatch request raised exception: %s -> %s", jobRequest, dispatcher);
                    Object error;
                    if (t instanceof ResultException) {
                        error = (ResultException)t;
                    }
                    else {
                        error = null;
                    }
                    // A ResultException is passed on as is; any other throwable is wrapped by
                    // createErrorResponse with the status of the run that failed.
                    if (error == null) {
                        error = AbstractDispatcher.createErrorResponse(dispatcher, jobRequest, "request", t, failureCode, null, null, 48);
                    }
                    // Finishes the request as failed with that status and the error object.
                    AbstractDispatcher.finishRequest(dispatcher, jobRequest, null, error, false, failureCode, false, 98);
                }
                return kotlin.Unit.INSTANCE;
            }

            // Finishes the request with the payload as result while holding the lifecycle owner's
            // monitor, unless its state is already terminal.
            case 3: {
                final AbstractDispatcher abstractDispatcher2 = (AbstractDispatcher)owner;
                final Object lock = abstractDispatcher2.lifecycle.owner;
                final JobRequest jobRequest3 = (JobRequest)target;
                final Object result = payload;
                // The terminal check and finishRequest happen under one monitor, so other code
                // synchronizing on the same owner cannot finish the request between them.
                synchronized (lock) {
                    RequestState state;
                    // A null request or a null state still finishes; only a present terminal state
                    // skips it.
                    if (jobRequest3 == null || (state = jobRequest3.state) == null || !state.isTerminal()) {
                        AbstractDispatcher.finishRequest(abstractDispatcher2, jobRequest3, null, result, true, null, false, 114);
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
            // Notifies the request handler's listeners with the string payload under the current
            // callback key; a null request does nothing.
            case 4: {
                final JobRequest jobRequest4 = (JobRequest)owner;
                final RequestHandler requestHandler = (RequestHandler)target;
                final String s = (String)payload;
                if (jobRequest4 != null) {
                    final CallbackStatistics execQueue = jobRequest4.execQueue;
                    final ConcurrentLinkedDeque pendingIds2 = jobRequest4.pendingIds;
                    final Integer currentKey = DispatchContext.getCurrentKey();
                    // The key is cleared before use, so each key serves one callback; a missing
                    // key throws IllegalStateException before any listener runs.
                    DispatchContext.setCurrentKey(currentKey, null);
                    if (currentKey == null) {
                        final IllegalStateException ex4 = new IllegalStateException("!callback", null);
                        final PaymentClient defaultClient2 = ByteList.defaultClient;
                        ErrorUtils.attachStackTrace(ex4, defaultClient2);
                        throw ex4;
                    }
                    // The unboxed key serves as the status of the recorded event and is part of
                    // the executor key.
                    final int intValue = currentKey;
                    final String format2 = ErrorMessages2.messages.format(currentKey, true);
                    final Handler currentHandler4 = DispatchContext.getCurrentHandler();
                    final boolean onHandlerLooper2 = DispatchContext.isOnHandlerLooper(currentHandler4);
                    final boolean offLooper = !onHandlerLooper2;
                    final Closeable2 closeable7;
                    if (currentHandler4 instanceof Closeable2) {
                        closeable7 = (Closeable2)currentHandler4;
                    }
                    else {
                        closeable7 = null;
                    }
                    if (closeable7 != null && !closeable7.isVerbose()) {
                        final boolean paused = jobRequest4.isExpired();
                        // Unlike case 2, an expired request still runs inline when the key is 110;
                        // any other key is skipped with a warning.
                        if (paused && intValue != 110) {
                            final DelegatingLogger threadLogger = DispatchContext.getLogger();
                            if (threadLogger != null) {
                                final Logger2 delegate = threadLogger.delegate;
                                if (delegate.isEnabled(5)) {
                                    final IllegalStateException ex = new IllegalStateException("!dispatch: " + format2 + " ~ " + jobRequest4, null);
                                    final PaymentClient defaultClient = ByteList.defaultClient;
                                    ErrorUtils.attachStackTrace(ex, defaultClient);
                                    final LogRecord2 newSequence = delegate.errorEntry(ex, "Cannot dispatch, disposed: %s ~ %s", format2, jobRequest4);
                                    if (newSequence != null) {
                                        threadLogger.endSpan(delegate.getTag(), 5, newSequence);
                                    }
                                    else if (newSequence != null) {
                                        threadLogger.logObject(5, newSequence, delegate.getTag());
                                    }
                                }
                            }
                        }
                        else {
                            if (pendingIds2 != null) {
                                pendingIds2.add(currentKey);
                            }
                            final long currentTimeMillis3 = System.currentTimeMillis();
                            try {
                                try {
                                    // A listener error is stored as the pending error and recorded
                                    // in the finally block, like the success-handler runs.
                                    requestHandler.notifyListeners(jobRequest4, s);
                                }
                                catch (Throwable error) {
                                    DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
                                }
                            }
                            finally {
                                final util.pair.Pair pending = DispatchContext.takePendingError();
                                final Throwable suppressed = (Throwable)pending.first;
                                final boolean pendingFlag = (Boolean)pending.second;
                                final boolean coerced = DispatchContext.isCoerced();
                                final ScheduledEvent scheduledEvent = new ScheduledEvent(intValue, currentTimeMillis3, "exec", Boolean.valueOf(coerced), offLooper, paused, suppressed);
                                execQueue.record(scheduledEvent);
                                pendingIds2.remove(currentKey);
                                closeable7.getOutbound().record(scheduledEvent);
                                DispatchContext.rethrowSuppressed(intValue, suppressed, pendingFlag);
                            }
                        }
                    }
                    else {
                        // Executor key joins the callback key and request id; for example key 7
                        // and id 42 give "7-42".
                        final String string = intValue + "-" + jobRequest4.requestId;
                        String name;
                        if (closeable7 == null || (name = closeable7.getName()) == null) {
                            name = "acme-thread";
                        }
                        // ExecJob receives the request, key, looper flag, handler, label, request
                        // handler and string, so the listeners are notified on the executor
                        // thread.
                        Executor2.submit(string, name.concat(!onHandlerLooper2 ? "!" : ""), new ExecJob(jobRequest4, intValue, jobRequest4, offLooper, closeable7, format2, requestHandler, jobRequest4, s, 0));
                    }
                }
                return kotlin.Unit.INSTANCE;
            }

            // Forwards target and payload to the stored two-argument function and discards its
            // result.
            case 5: {
                ((jb.p_2)owner).d((LogConfig)target, payload);
                return kotlin.Unit.INSTANCE;
            }
            // Answers a ping under the owner lock: a different id is logged and ignored, a
            // sequence of 4 or more sends an idle notice, a known session without pending requests
            // sends a ping message, and anything else restarts the pinger; an invalid ping does
            // nothing.
            case 6: {
                final Ping ping = (Ping)target;
                final String id = ping.id;
                final Pinger pinger = (Pinger)payload;
                final ClientConnection connection = pinger.connection;
                final ReentrantLock reentrantLock = (ReentrantLock)owner;
                System.currentTimeMillis();
                boolean locked = false;
                try {
                    // Waits up to one second; on timeout or interrupt it falls back to an
                    // unbounded lock(), so the ping is still handled once the lock is free.
                    locked = reentrantLock.tryLock(1000L, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException ignored) {}
                if (!locked) {
                    reentrantLock.lock();
                }
                try {
                    if (Ping.isValid(ping)) {
                        final String sessionId = connection.info.sessionId;
                        // A null ping id matches any session; a non-null id must equal the
                        // connection's session id.
                        if (id != null && !id.equals(sessionId)) {
                            pinger.host.logger.log(5, "Ignoring ping with different id: %s != %s -> %s", sessionId, id, ping);
                        }
                        else if (ping.sequence >= 4) {
                            // Idle time is whole minutes, truncated by TimeUnit.convert: 150000 ms
                            // since the ping timestamp gives "2m", and a null session prints "no
                            // id".
                            connection.sendNotification("connection idle for " + TimeUnit.MINUTES.convert(System.currentTimeMillis() - ping.timestamp, TimeUnit.MILLISECONDS) + "m: " + (sessionId == null ? "no id" : sessionId), 490, 70, false);
                        }
                        else if (sessionId != null && !connection.hasPendingRequests()) {
                            final ProtocolVersion protocolVersion = ShortLimits.pingProtocol;
                            final HashedKey hashedKey = ProfileRegistry.DATA;
                            final Long timeout = 5000L;
                            final AbortResponseHandler abortResponseHandler = new AbortResponseHandler(1, pinger, ping, sessionId);
                            final PingRequestBuilder session = connection.createSession(protocolVersion);
                            // Sends on a session created for the ping protocol with a 5000 ms
                            // timeout; the AbortResponseHandler gets the pinger, ping and session
                            // id to handle the reply.
                            connection.sendMessage(session, timeout, new ActionRunnable(hashedKey, abortResponseHandler, true, session));
                        }
                        else {
                            pinger.restart();
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
                finally {
                    // Releases the lock taken by either tryLock or lock, including when handling
                    // the ping throws.
                    reentrantLock.unlock();
                    System.currentTimeMillis();
                }
            }
        }
    }
}
