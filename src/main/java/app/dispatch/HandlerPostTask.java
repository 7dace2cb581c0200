/*
 * Runs a task bound to an android Handler, either inline or on an executor thread. When a session
 * exists and is not verbose, it records a ScheduledEvent, sets the handler and key thread-locals,
 * calls the task on the current thread, and passes any pending error to
 * DispatchContext.rethrowSuppressed. In every other case it wraps the task in a
 * HandlerDispatchRunnable with the same flags and hands it to Executor2. The executor path returns
 * DONE without waiting for the task.
 */
package app.dispatch;

import android.os.Handler;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import tables.MessageTable;
import support.types.BaseTask;
import executor.Executor2;

public final class HandlerPostTask extends BaseTask implements Callable {

    public final Handler handler;
    public final JobRequest request;
    public final Closeable2 session;
    public final int requestCode;
    public final long startTime;
    public final boolean isRetry;
    public final int flags;
    public final BaseTask task;

    public HandlerPostTask(
            Handler handler,
            JobRequest request,
            Closeable2 session,
            int requestCode,
            long startTime,
            boolean isRetry,
            int flags,
            Callable task
    ) {
        this.handler = handler;
        this.request = request;
        this.session = session;
        this.requestCode = requestCode;
        this.startTime = startTime;
        this.isRetry = isRetry;
        this.flags = flags;
        this.task = (BaseTask) task;
    }

    private Object handleDispatch() {
        ThreadLocal currentHandler = DispatchContext.currentHandler;
        // isRetryNeeded is simply the negation of being on the handler's looper. It is forwarded
        // as offHandlerThread.
        boolean isHandlerThread = DispatchContext.isOnHandlerLooper(handler);
        boolean isRetryNeeded = !isHandlerThread;

        JobRequest safeRequest = request != null ? request : null;
        // Holds `isExpired()` and is passed on as `requestCancelled`.
        boolean isRequestActive = safeRequest != null && safeRequest.isExpired();

        Closeable2 closeableSession = this.session;
        // The inline path runs only with a non-verbose session. A null session or a verbose one
        // always goes to the executor.
        if (closeableSession != null && !closeableSession.isVerbose()) {

            boolean onHandler = DispatchContext.isCoerced();
            ScheduledEvent event = new ScheduledEvent(
                    requestCode,
                    startTime,
                    onHandler,
                    isRetryNeeded,
                    isRequestActive
            );

            // When isRetry is true msg is always 0, so no warning is logged. Otherwise msg is 1
            // exactly when off the handler thread; for example, isRetry=false on another thread
            // gives 1.
            int msg = isRetry ? (1 == 0 ? 1 : 0) : (!isHandlerThread ? 1 : 0);

            DelegatingLogger logger = DispatchContext.getLogger();

            if (logger != null) {
                Logger2 log = logger.delegate;
                if (msg != 0 && log.isEnabled(5)) {
                    String threadName = Thread.currentThread().getName();
                    int code = requestCode;
                    MessageTable namer = ErrorMessages2.messages;
                    String detail = namer.nameOf(code, true);

                    StringBuilder message = new StringBuilder();
                    message.append(handler)
                            .append(" - ")
                            .append(threadName)
                            .append(": ")
                            .append(detail);

                    String message2 = message.toString();

                    // The exception is never thrown; it carries a stack trace into the log record.
                    IllegalStateException exception = new IllegalStateException(message2, null);
                    ErrorUtils.attachStackTrace(exception, ByteList.empty);

                    LogRecord2 record = log.beginError(
                            exception,
                            "Dispatch callback on unexpected thread: %s",
                            message2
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

            if (safeRequest != null) {
                safeRequest.waitQueue.record(event);
            }

            // session is known to be non-null in this branch, so unlike the request it needs no
            // check.
            closeableSession.getRequestStats().record(event);

            ThreadLocal threadLocal = DispatchContext.currentHandler;

            // The thread-locals are set before the task runs so it can read them, and are removed
            // on both exits.
            threadLocal.set(handler);
            DispatchContext.setCurrentKey(requestCode, flags);

            try {
                ((Callable) task).call();
            } catch (Throwable throwable) {
                // On failure, the context is cleared and the pending error goes to
                // rethrowSuppressed before the task's throwable is rethrown.
                DispatchContext.currentHandler.remove();
                DispatchContext.currentKey.remove();

                ThreadLocal threadLocal2 = DispatchContext.currentHandler;
                Pair pending = DispatchContext.takePendingError();
                Object second = pending.second;
                Throwable first = (Throwable) pending.first;
                boolean flag = (Boolean) second;

                DispatchContext.rethrowSuppressed(requestCode, first, flag);
                throw throwable;
            }

            DispatchContext.currentHandler.remove();
            DispatchContext.currentKey.remove();

            // The success path still consumes any pending error the task stored.
            Pair pending = DispatchContext.takePendingError();
            Object second = pending.second;
            Throwable first = (Throwable) pending.first;
            boolean flag = (Boolean) second;

            DispatchContext.rethrowSuppressed(requestCode, first, flag);
        } else {
            // The executor name is the request code alone, or code-requestInfo when a request
            // exists. For example, code 12 with a request gives "12-" followed by its info.
            String threadName = safeRequest == null ? String.valueOf(requestCode) : requestCode + "-" + safeRequest.requestInfo;
            String threadName2 = threadName;

            String sessionName;
            if (closeableSession != null) {
                String name = closeableSession.getName();
                // Falls back to "worker-thread" when there is no session or the session has no
                // name.
                sessionName = name != null ? name : "worker-thread";
            } else {
                sessionName = "worker-thread";
            }

            // A "!" suffix, as in "worker-thread!", marks that dispatch did not begin on the
            // handler's looper.
            String suffix = isHandlerThread ? "" : "!";
            String nameSuffix = sessionName + suffix;

            // isRetryNeeded becomes offHandlerThread and isRequestActive becomes requestCancelled.
            // The runnable repeats the event and context bookkeeping on the executor thread.
            Executor2.execute(
                    threadName2,
                    nameSuffix,
                    new HandlerDispatchRunnable(
                            requestCode,
                            startTime,
                            isRetryNeeded,
                            isRequestActive,
                            isRetry,
                            safeRequest,
                            closeableSession,
                            handler,
                            flags,
                            (Callable) task
                    )
            );
        }

        return LifecycleState.DONE;
    }

    @Override
    public final Object call() {
        return handleDispatch();
    }
}
