/*
 * Runs one of two jobs as a Callable; which one is fixed by the constructor used. Mode 0 builds an
 * ActionResult from a raw payload, from a mismatch error, or from the dispatcher. It may then
 * schedule that result through a RowLayout, post a ManagerTask, notify listeners, and return a
 * code from 0 to 3. Mode 1 logs and skips an expired target. Otherwise it marks code 350 as
 * pending, runs the RequestHandler, records a ScheduledEvent on the request and the session, and
 * passes any pending error to DispatchContext.rethrowSuppressed. The shared Object fields hold
 * different types per mode and are cast back in handleDispatch.
 */
package app.dispatch;

import android.os.PersistableBundle;
import base.LifecycleState;
import util.pair.Pair;
import app.connection.RowLayout;
import app.data.Expirable;
import functions.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.RequestHandler;
import app.report.CommonHelper;
import app.PersistableState;
import support.types.BaseTask;

public final class ExecutionTask extends BaseTask implements Callable {

    /**
     * Set to 0 or 1 by the constructor; it decides which casts of the shared Object fields are
     * valid in handleDispatch.
     */
    public final int mode;
    public final Object payload;           // mode 0: raw result, mode 1: dispatched target
    public final JobRequest request;
    public final boolean flag;
    public final Object sessionOrConfig;   // mode 0: LogConfig, mode 1: Closeable2
    public final Object nameOrState;       // mode 0: PersistableState, mode 1: String
    public final Object handlerOrLayout;   // mode 0: RowLayout, mode 1: RequestHandler
    public final AbstractDispatcher dispatcher;
    public final Object idOrBundle;        // mode 0: PersistableBundle, mode 1: Long
    public final JobRequest request2;
    public final Object input;

    // mode 0: builds and dispatches the result of a request
    public ExecutionTask(
            Object payload,
            JobRequest request,
            JobRequest request2,
            AbstractDispatcher dispatcher,
            Object input,
            LogConfig config,
            PersistableState state,
            RowLayout layout,
            PersistableBundle bundle,
            boolean flag
    ) {
        // With a null state, layout and bundle are never read, so they may be null.
        this.mode = 0;
        this.payload = payload;
        this.request = request;
        this.request2 = request2;
        this.dispatcher = dispatcher;
        this.input = input;
        this.sessionOrConfig = config;
        this.nameOrState = state;
        this.handlerOrLayout = layout;
        this.idOrBundle = bundle;
        this.flag = flag;
    }

    // mode 1: runs a handler unless the target is disposed
    public ExecutionTask(
            JobRequest target,
            JobRequest request,
            boolean flag,
            Closeable2 session,
            String name,
            RequestHandler handler,
            AbstractDispatcher dispatcher,
            Long id,
            JobRequest request2,
            Object input
    ) {
        // The target goes into payload and is checked for expiry before the handler runs.
        this.mode = 1;
        this.payload = target;
        this.request = request;
        this.flag = flag;
        this.sessionOrConfig = session;
        this.nameOrState = name;
        this.handlerOrLayout = handler;
        this.dispatcher = dispatcher;
        this.idOrBundle = id;
        this.request2 = request2;
        this.input = input;
    }

    /**
     * Mode 0 returns a boxed int code, while mode 1 always returns LifecycleState.DONE unless an
     * error is rethrown.
     */
    private Object handleDispatch() {
        // mode 0
        if (mode == 0) {
            ActionResult record;

            // A non-null payload wins: it is converted directly, and the dispatcher is never
            // consulted, even when request2 differs from request.
            if (payload != null) {
                record = CommonHelper.toResult(payload, request.requestInfo, null);
            } else if (request2 != request) {
                // request2 != request compares references, not equals. A different object yields a
                // built error result that carries request's own id and info.
                String errorMessage = "POS provided invalid request: " + request2;
                record = new ActionResult(
                        request.requestId,
                        request.requestInfo,
                        310,
                        (Integer) 0x7D,
                        0x4B,
                        null,
                        errorMessage,
                        null,
                        0xD88
                );
            } else {
                // The dispatcher may return null; every later step checks record before using it.
                record = dispatcher.resolveRequest(request, 5, input, (LogConfig) sessionOrConfig);
            }

            int result;
            boolean isScheduled = false;

            // Scheduling happens only when a PersistableState was supplied, and layout is then
            // assumed to be non-null.
            PersistableState state = (PersistableState) nameOrState;
            if (state != null) {
                isScheduled = ((RowLayout) handlerOrLayout).scheduleJob(state, input, (PersistableBundle) idOrBundle, record);
            }

            if (record != null) {
                // Results whose requestId is 70 or more also get a ManagerTask posted with code
                // 0x6E. Smaller ids skip this step.
                if (record.requestId >= 70) {
                    dispatcher.postToHandler(
                            request,
                            0x6E,
                            false,
                            new ManagerTask(dispatcher, request, record, flag)
                    );
                }

                // Listeners hear the result's message only when updateRetryFlag reports a change.
                boolean updated = ErrorUtils.updateRetryFlag(record, null);
                if (updated) {
                    String message = record.message;
                    dispatcher.getConfig().notifier.notifyListener(message);
                }
            }

            // The code packs two facts: 1 for scheduled plus 2 for a non-null record. For example,
            // a record that was not scheduled gives 2, and scheduled with no record gives 1.
            if (isScheduled) {
                if (record != null) {
                    result = 3;
                } else {
                    result = 1;
                }
            } else {
                if (record != null) {
                    result = 2;
                } else {
                    result = 0;
                }
            }

            return result;
        }

        // mode 1
        String name = (String) this.nameOrState;
        Closeable2 session = (Closeable2) this.sessionOrConfig;
        // The same boxed Integer is added to and later removed from pendingIds, so the removal
        // finds the entry it added.
        Integer code = 350;

        boolean expired;
        // Only payloads implementing Expirable can be expired; any other target always runs the
        // handler.
        if (payload instanceof Expirable) {
            expired = ((Expirable) payload).isExpired();
        } else {
            expired = false;
        }

        // On the expired path the handler never runs and no ScheduledEvent is recorded. Only a
        // level-5 warning is logged, and only when a logger exists and that level is enabled.
        if (expired) {
            ThreadLocal threadLocal = DispatchContext.currentHandler;
            DelegatingLogger logger = DispatchContext.getLogger();

            if (logger != null) {
                Logger2 log = logger.delegate;
                if (log.isEnabled(5)) {
                    String message = null;

                    StringBuilder message2 = new StringBuilder();
                    message2.append("!dispatch: ")
                            .append(name)
                            .append(" ~ ")
                            .append(payload);

                    String message3 = message2.toString();
                    message = message3;

                    // The exception is never thrown; it carries a stack trace into the log record.
                    IllegalStateException exception = new IllegalStateException(message, null);
                    ErrorUtils.attachStackTrace(exception, ByteList.empty);

                    LogRecord2 record = log.beginError(
                            exception,
                            "Cannot dispatch, disposed: %s ~ %s",
                            name,
                            payload
                    );

                    if (record != null) {
                        String tag = log.getTag();
                        logger.endSpan(tag, 5, record);
                    } else if (record != null) {
                        String tag = log.getTag();
                        logger.logObject(5, record, tag);
                    }
                }
            }
        } else {
            JobRequest request = this.request;

            // Code 350 stays in pendingIds while the handler runs and is removed in every
            // bookkeeping block below.
            if (request != null) {
                ConcurrentLinkedDeque pendingIds = request.pendingIds;
                if (pendingIds != null) {
                    pendingIds.add(code);
                }
            }

            // start is passed to each ScheduledEvent so the event covers the handler's run time.
            long start = System.currentTimeMillis();

            try {
                RequestHandler handler = (RequestHandler) this.handlerOrLayout;
                handler.handleDefault(this.dispatcher, (Long) this.idOrBundle, this.request2, this.input);
            } catch (Throwable throwable) {
                // A handler failure is not thrown here. It is stored as the pending error with
                // suppressed set to false, then read back and handed to rethrowSuppressed after
                // the bookkeeping.
                try {
                    ThreadLocal threadLocal2 = DispatchContext.currentHandler;
                    DispatchContext.setPendingError(new Pair(throwable, false));
                } catch (Throwable outerThrowable) {
                    // If storing the pending error itself fails, the same event bookkeeping still
                    // runs, and then that storing failure is thrown.
                    ThreadLocal threadLocal5 = DispatchContext.currentHandler;
                    Pair pending = DispatchContext.takePendingError();
                    Throwable cause = (Throwable) pending.first;
                    boolean causeSuppressed = (Boolean) pending.second;
                    boolean inHandler = DispatchContext.isCoerced();

                    ScheduledEvent event = new ScheduledEvent(
                            350,
                            start,
                            "exec",
                            inHandler,
                            flag,
                            expired,
                            cause
                    );

                    if (request != null) {
                        request.execQueue.record(event);
                        request.pendingIds.remove(code);
                    }

                    if (session != null) {
                        session.getOutbound().record(event);
                    }

                    DispatchContext.rethrowSuppressed(350, cause, causeSuppressed);
                    throw outerThrowable;
                }

                // After a handler failure was stored, this block reads the error back, records the
                // event with it as the cause, and lets rethrowSuppressed act on it.
                ThreadLocal threadLocal3 = DispatchContext.currentHandler;
                Pair pending2 = DispatchContext.takePendingError();
                Throwable cause2 = (Throwable) pending2.first;
                boolean causeSuppressed2 = (Boolean) pending2.second;
                boolean inHandler2 = DispatchContext.isCoerced();

                ScheduledEvent event2 = new ScheduledEvent(
                        350,
                        start,
                        "exec",
                        inHandler2,
                        flag,
                        expired,
                        cause2
                );

                if (request != null) {
                    request.execQueue.record(event2);
                    request.pendingIds.remove(code);
                }

                if (session != null) {
                    session.getOutbound().record(event2);
                }

                DispatchContext.rethrowSuppressed(350, cause2, causeSuppressed2);
                return LifecycleState.DONE;
            }

            // On success a pending error may still exist, for example one set by the handler. It
            // is taken, recorded as the event's cause and passed on like in the failure paths.
            ThreadLocal threadLocal4 = DispatchContext.currentHandler;
            Pair pending3 = DispatchContext.takePendingError();
            Throwable cause3 = (Throwable) pending3.first;
            boolean causeSuppressed3 = (Boolean) pending3.second;
            boolean inHandler3 = DispatchContext.isCoerced();

            ScheduledEvent event3 = new ScheduledEvent(
                    350,
                    start,
                    "exec",
                    inHandler3,
                    flag,
                    expired,
                    cause3
            );

            // The event goes to the request's execQueue, and code 350 leaves pendingIds, before
            // the session is told.
            if (request != null) {
                request.execQueue.record(event3);
                request.pendingIds.remove(code);
            }

            if (session != null) {
                session.getOutbound().record(event3);
            }

            DispatchContext.rethrowSuppressed(350, cause3, causeSuppressed3);
        }

        return LifecycleState.DONE;
    }

    @Override
    public final Object call() {
        // Delegates to handleDispatch, which picks its path by mode.
        return handleDispatch();
    }
}
