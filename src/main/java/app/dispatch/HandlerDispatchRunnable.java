/*
 * Runs a wrapped task, usually on an executor thread, with the dispatch context set up around it.
 * HandlerPostTask creates it when it does not run the task inline. It records a ScheduledEvent on
 * the request and the session, sets the current handler and key thread-locals, calls the task,
 * clears them, and passes any pending error to DispatchContext.rethrowSuppressed. A warning is
 * logged when a first attempt started off the handler thread.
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

public final class HandlerDispatchRunnable extends BaseTask implements Callable {

    public final int requestCode;
    public final long startTime;
    /**
     * Copied into the ScheduledEvent. Together with retry it decides whether a wrong-thread
     * warning is logged.
     */
    public final boolean offHandlerThread;
    public final boolean requestCancelled;
    public final boolean retry;
    public final JobRequest request;
    public final Closeable2 session;
    public final Handler handler;
    public final int flags;
    public final BaseTask task;

    public HandlerDispatchRunnable(int requestCode, long startTime, boolean offHandlerThread, boolean requestCancelled, boolean retry, JobRequest request, Closeable2 session, Handler handler, int flags, Callable task) {
        this.requestCode = requestCode;
        this.startTime = startTime;
        this.offHandlerThread = offHandlerThread;
        this.requestCancelled = requestCancelled;
        this.retry = retry;
        this.request = request;
        this.session = session;
        this.handler = handler;
        this.flags = flags;
        this.task = (BaseTask) task;
    }

    private Object handleDispatch() {
        ThreadLocal threadLocal1 = DispatchContext.currentHandler;
        Boolean coerced = DispatchContext.isCoerced();

        // The event is built before the task runs, from the earlier startTime, so it covers the
        // wait until this point.
        ScheduledEvent event = new ScheduledEvent(
                this.requestCode,
                this.startTime,
                coerced,
                this.offHandlerThread,
                this.requestCancelled
        );

        // Warns only on a first attempt that started off the handler thread. For example,
        // retry=false and offHandlerThread=true give 1, while retry=true always gives 0.
        int logMode = (!this.retry && this.offHandlerThread) ? 1 : 0;

        DelegatingLogger logger = DispatchContext.getLogger();
        if (logger != null) {
            Logger2 log = logger.delegate;
            if (logMode != 0 && log.isEnabled(5)) {
                String threadName = Thread.currentThread().getName();
                int id = this.requestCode;
                MessageTable namer = ErrorMessages2.messages;
                // Resolves requestCode to a readable name for the warning text.
                String detail = namer.nameOf(id, true);

                StringBuilder message = new StringBuilder();
                message.append(this.handler)
                        .append(" - ")
                        .append(threadName)
                        .append(": ")
                        .append(detail);

                String message2 = message.toString();
                String message3 = message2;

                // The exception is never thrown; it carries a stack trace into the log record.
                IllegalStateException exception = new IllegalStateException(message3, null);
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

        JobRequest job = this.request;
        if (job != null) {
            job.waitQueue.record(event);
        }

        Closeable2 session = this.session;
        if (session != null) {
            session.getRequestStats().record(event);
        }

        ThreadLocal threadLocal2 = DispatchContext.currentHandler;
        // The handler and key must be set before the task runs so it can read them. Both are
        // removed on every exit, so a reused thread does not carry them into the next task.
        threadLocal2.set(this.handler);

        DispatchContext.setCurrentKey(this.requestCode, this.flags);

        try {
            BaseTask task = this.task;
            ((Callable) task).call();
        } catch (Throwable throwable) {
            // On failure, the thread-locals are cleared and the pending error is handed to
            // rethrowSuppressed. The task's throwable is rethrown only if that call returns.
            DispatchContext.currentHandler.remove();
            DispatchContext.currentKey.remove();

            ThreadLocal threadLocal3 = DispatchContext.currentHandler;
            Pair pending = DispatchContext.takePendingError();
            Object second = pending.second;
            Throwable first = (Throwable) pending.first;
            boolean flag = (Boolean) second;

            DispatchContext.rethrowSuppressed(this.requestCode, first, flag);
            throw throwable;
        }

        DispatchContext.currentHandler.remove();
        DispatchContext.currentKey.remove();

        // The success path consumes the pending error the same way, so any error the task stored
        // is still handled.
        Pair pending = DispatchContext.takePendingError();
        Object second = pending.second;
        Throwable first = (Throwable) pending.first;
        boolean flag = (Boolean) second;

        DispatchContext.rethrowSuppressed(this.requestCode, first, flag);

        return LifecycleState.DONE;
    }

    @Override
    public final Object call() {
        return this.handleDispatch();
    }
}
