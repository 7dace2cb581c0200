/*
 * A two-mode task whose constructor picks what call() does. The constructor taking a ReentrantLock
 * sets mode 0. Under that lock, mode 0 looks up a ServiceDescriptor in the dispatcher's cache by
 * name and, unless forced is set, by description. It returns a Pair of the JobRequest found and a
 * flag that is false only when a matching JobRequest2 has moved past NOT_PROCESSED. The
 * constructor taking a JobRequest sets mode 1, which hands the stored outcome to the ErrorHandler
 * of the job's channel, either on the current thread or through Executor2, records
 * ScheduledEvents, and on failure builds and finishes an error response.
 */
package app.dispatch;

import android.os.Handler;

import app.ServiceDescriptor;
import executor.Executor2;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ErrorHandler;
import app.payment.ProcessingStatus;
import app.payment.ResultException;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import support.types.BaseTask;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Both modes share these fields, but subject and request change type with the mode, so each branch
 * of call() casts them to what its constructor stored.
 */
public final class DispatchTask7 extends BaseTask implements Callable {

    /**
     * 0 selects the locked cache lookup; the JobRequest constructor sets 1, and any value other
     * than 0 takes the default dispatch branch.
     */
    public final int mode;
    public final AbstractDispatcher engine;
    /**
     * The ReentrantLock in mode 0, the JobRequest being dispatched in mode 1.
     */
    public final Object subject;
    /**
     * The ServiceDescriptor to look up in mode 0; in mode 1 the outcome that is logged, passed to
     * the handler and finally given to deliverResult.
     */
    public final Object request;
    /**
     * In mode 0 it limits both lookups to the name only; in mode 1 it triggers resumeActivity
     * before dispatch and is passed on to finishRequest when dispatch fails.
     */
    public final boolean forced;

    /**
     * Mode 1 constructor: the JobRequest becomes the subject and the delegate becomes the outcome.
     */
    public DispatchTask7(AbstractDispatcher engine, JobRequest request, Object delegate, boolean lock) {
        super();
        this.mode = 1;
        this.engine = engine;
        this.subject = request;
        this.request = delegate;
        this.forced = lock;
    }

    @Override
    public final Object call() {

        try {

            int mode = this.mode;

            boolean z;

            Object subject = this.subject;

            switch (mode) {
                case 0: {
                    ReentrantLock lock = (ReentrantLock) subject;

                    AbstractDispatcher engine = this.engine;

                    JobRequest result;

                    ServiceDescriptor request = (ServiceDescriptor) this.request;

                    System.currentTimeMillis();

                    boolean acquired = false;

                    try {

                        // Waits up to 1000 ms; an interrupt during the wait is swallowed and
                        // treated like a timeout, leaving acquired false.
                        acquired = lock.tryLock(1000L, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException ignored) {
                    }

                    // After a timeout or interrupt it blocks without limit, so the lookup below
                    // always runs with the lock held and the finally block releases it once.
                    if (!acquired) {
                        lock.lock();
                    }

                    try {

                        GlyphMatrix container = engine.cache.matrix;
                        String description = request.getDescription();

                        // The name is tried first, and the description is only a fallback when
                        // forced is false. Example: with forced true and nothing stored under the
                        // name, result stays null even if an entry exists under the description.
                        JobRequest found = (JobRequest) ((LinkedHashMap) container.entries).get(request.getName());

                        boolean z2 = this.forced;

                        result = found;

                        if (result == null) {
                            if (!z2) {
                                result = (JobRequest) ((LinkedHashMap) container.entries).get(description);
                            }
                        }

                        // With no JobRequest found, the JobRequest2 map is searched in the same
                        // name-then-description order.
                        if (result == null) {

                            JobRequest2 innerResult = (JobRequest2) ((LinkedHashMap) container.data).get(request.getName());

                            if (innerResult == null) {
                                if (!z2) {
                                    innerResult = (JobRequest2) ((LinkedHashMap) container.data).get(description);
                                }
                            }

                            // A task whose status orders after NOT_PROCESSED is logged at level 4
                            // and reported with flag false, telling the caller not to go on;
                            // result is always null on this path.
                            if (innerResult != null && innerResult.status.compareTo(ProcessingStatus.NOT_PROCESSED) > 0) {

                                DelegatingLogger logger = engine.logger;

                                if (logger != null) {

                                    Logger2 log = logger.delegate;

                                    if (log.isEnabled(4)) {

                                        LogRecord2 record = log.format("Already completed, ignoring: %s", innerResult);
                                        if (record != null) {
                                            logger.endSpan(log.getTag(), 4, record);
                                        } else if (record != null) {
                                            logger.logObject(4, record, log.getTag());
                                        }
                                    }
                                }

                                z = false;

                                return new Pair(result, z);
                            }
                        }

                        // Flag true covers both a found JobRequest and the absence of any handled
                        // task, so a caller may proceed with a null result.
                        z = true;

                        return new Pair(result, z);

                    } finally {
                        // Releasing in finally keeps a throwing lookup from leaving the lock held.
                        lock.unlock();
                        System.currentTimeMillis();
                    }
                }
                default: {
                    JobRequest job = (JobRequest) subject;

                    CallbackStatistics stats = job.execQueue;
                    ConcurrentLinkedDeque deque = job.pendingIds;

                    // A fixed id of 100, used only when dispatch fails and an error response must
                    // be built and finished.
                    Integer jobId2 = 100;

                    AbstractDispatcher engine = this.engine;

                    DelegatingLogger logger = engine.logger;

                    ThreadLocal localContext = DispatchContext.currentHandler;

                    boolean lock2 = this.forced;

                    // When forced, the activity is resumed before any handler work starts.
                    if (lock2) {
                        engine.resumeActivity(job, "app-switch - dispatch success");
                    }

                    Object outcome = this.request;

                    if (logger != null) {

                        Logger2 logger2 = logger.delegate;

                        if (logger2.isEnabled(4)) {

                            LogRecord2 record = logger2.format("Request success: %s -> %s", job, outcome);

                            if (record != null) {
                                logger.endSpan(logger2.getTag(), 4, record);
                            } else if (record != null) {
                                logger.logObject(4, record, logger2.getTag());
                            }
                        }
                    }
                    try {

                        RequestValidator channel = job.channel;
                        ErrorHandler handler = channel.owner;

                        Integer jobId = DispatchContext.getCurrentKey();

                        DispatchContext.setCurrentKey(jobId, null);

                        // A null key means no callback key was set for this dispatch; the
                        // IllegalStateException with message "!callback" is caught below and
                        // turned into an error response.
                        if (jobId == null) {
                            PaymentClient client = ByteList.defaultClient;
                            IllegalStateException exception = new IllegalStateException("!callback", null);
                            ErrorUtils.attachStackTrace(exception, client);
                            throw exception;
                        }

                        int jobId3 = jobId;

                        String description2 = ErrorMessages2.messages.describe(jobId, true);

                        Handler currentHandler = DispatchContext.getCurrentHandler();

                        boolean onLooper = DispatchContext.isOnHandlerLooper(currentHandler);

                        // z is true when the current handler's looper is not the running one; it
                        // adds the "!" thread-name suffix and is recorded in every ScheduledEvent.
                        z = !onLooper;

                        Closeable2 thread = null;

                        if (currentHandler instanceof Closeable2) {
                            thread = (Closeable2) currentHandler;
                        }

                        // Inline work happens only when the handler is a non-verbose Closeable2; a
                        // null thread or a verbose one sends the work to Executor2 instead.
                        if (thread != null && !thread.isVerbose()) {

                            boolean z3;

                            if (job.isExpired()) {
                                z3 = true;
                            } else {
                                z3 = false;
                            }

                            // An expired job is dropped unless its key is 110: only a level-5 log
                            // with a built stack trace is written, no handler runs and no event is
                            // recorded.
                            if (z3 && jobId3 != 110) {

                                DelegatingLogger log = DispatchContext.getLogger();

                                if (log != null) {

                                    Logger2 delegate = log.delegate;

                                    if (delegate.isEnabled(5)) {

                                        StringBuilder sb2 = new StringBuilder();

                                        String message = sb2.append("!dispatch: ").append(description2).append(" ~ ").append(job).toString();

                                        PaymentClient client = ByteList.defaultClient;

                                        IllegalStateException exception = new IllegalStateException(message != null ? message.toString() : null, null);

                                        ErrorUtils.attachStackTrace(exception, client);

                                        LogRecord2 record = delegate.formatError(exception, "Cannot dispatch, disposed: %s ~ %s", description2, job);

                                        if (record != null) {
                                            log.endSpan(delegate.getTag(), 5, record);
                                        } else if (record != null) {
                                            log.logObject(5, record, delegate.getTag());
                                        }
                                    }
                                }
                            } else {

                                // The key sits in pendingIds only while the handler runs and is
                                // removed once the event is recorded.
                                if (deque != null) {
                                    deque.add(jobId);
                                }

                                long startTime = System.currentTimeMillis();

                                try {
                                    handler.handleError(outcome);
                                } catch (Throwable th) {
                                    // If parking the error itself throws, this handler does the
                                    // same event bookkeeping and re-raise before the second
                                    // failure propagates.
                                    try {
                                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                                    } catch (Throwable th2) {
                                        Pair pendingError2 = DispatchContext.takePendingError();
                                        Throwable throwable5 = (Throwable) pendingError2.first;

                                        boolean isError5 = (Boolean) pendingError2.second;

                                        Boolean coercionFlag3 = DispatchContext.isCoerced();

                                        ScheduledEvent evt2 = new ScheduledEvent(jobId3, startTime, "exec", coercionFlag3, z, z3, throwable5);
                                        stats.record(evt2);
                                        deque.remove(jobId);
                                        thread.getOutbound().record(evt2);
                                        DispatchContext.rethrowSuppressed(jobId3, throwable5, isError5);
                                        throw th2;
                                    }
                                }

                                // The callback's failure, if any, was parked and is re-raised after bookkeeping
                                Pair pendingError = DispatchContext.takePendingError();

                                Throwable error = (Throwable) pendingError.first;

                                boolean isError = (Boolean) pendingError.second;

                                Boolean coercionFlag = DispatchContext.isCoerced();

                                // The event carries key, start time, the "exec" label, coercion
                                // flag, off-looper flag, expired flag and any parked error; the
                                // same event goes to the job's statistics and to the thread's
                                // outbound statistics.
                                ScheduledEvent evt = new ScheduledEvent(jobId3, startTime, "exec", coercionFlag, z, z3, error);

                                stats.record(evt);
                                deque.remove(jobId);

                                thread.getOutbound().record(evt);

                                // The parked error is re-raised only after the event is recorded
                                // and the key removed, so a failing handler still leaves a
                                // complete record.
                                DispatchContext.rethrowSuppressed(jobId3, error, isError);
                            }
                        } else {
                            String name;

                            // Without a thread or a thread name, "acme-thread" is used; the "!"
                            // suffix marks an off-looper dispatch, e.g. "worker" becomes
                            // "worker!".
                            if (thread == null || (name = thread.getName()) == null) {
                                name = "acme-thread";
                            }

                            String prefix = z ? "!" : "";

                            String threadName = name.concat(prefix);

                            StringBuilder sb = new StringBuilder();

                            int id = jobId3;

                            // The task label is the key, a dash and the job's request info, e.g.
                            // key 7 gives "7-" followed by requestInfo; DispatchTask5 receives the
                            // job, key, flags, thread, description, handler and outcome.
                            Executor2.execute(sb.append(id).append("-").append(job.requestInfo).toString(), threadName, new DispatchTask5(job, id, job, z, thread, description2, handler, job, outcome));
                        }

                    } catch (Throwable th) {
                        // Any dispatch failure is logged at level 6 and becomes a ResultException,
                        // reused if the throwable already is one; finishRequest receives it with
                        // id 100, and call() then returns normally without delivering the result.
                        Throwable error3 = th;
                        boolean z2 = true;
                        Throwable failure;
                        try {
                            logger.logThrowable(6, error3, "Dispatch success raised exception: %s -> %s", outcome, engine);

                            try {
                                ResultException response;

                                if (error3 instanceof ResultException) {
                                    response = (ResultException) error3;
                                } else {
                                    response = null;
                                }

                                if (response == null) {
                                    response = AbstractDispatcher.createErrorResponse(engine, job, "success", error3, jobId2, outcome, null, 32);
                                }

                                AbstractDispatcher.finishRequest(engine, job, null, response, lock2, jobId2, false, 98);

                                return LifecycleState.INSTANCE;
                            } catch (Throwable th2) {
                                // If building or finishing the response throws, z2 turns false, so
                                // deliverResult is skipped and that newer failure propagates. If
                                // only the level-6 logging throws, z2 stays true and the result is
                                // still delivered first.
                                z2 = false;
                                failure = th2;
                            }
                        } catch (Throwable th2) {
                            failure = th2;
                        }

                        if (z2) {
                            engine.deliverResult(null, job, outcome);
                        }

                        throw failure;
                    }

                    // Normal completion, including the dropped-expired and executor paths, ends
                    // with deliverResult using a null first argument.
                    engine.deliverResult(null, job, outcome);

                    return LifecycleState.INSTANCE;
                }
            }

        } catch (Throwable th2) {
            // Throwables leave unwrapped through rethrow, so checked exceptions escape call()
            // without being declared.
            throw rethrow(th2);
        }
    }

    /**
     * Mode 0 constructor: the mutex guards the cache lookup and the delegate is the
     * ServiceDescriptor to find.
     */
    public DispatchTask7(ReentrantLock mutex, AbstractDispatcher engine, ServiceDescriptor delegate, boolean lock) {
        super();
        this.mode = 0;
        this.subject = mutex;
        this.engine = engine;
        this.request = delegate;
        this.forced = lock;
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
