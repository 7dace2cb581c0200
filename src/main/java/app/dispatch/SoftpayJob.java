/*
 * Runs one of several jobs chosen by the kind value, with six untyped slots whose meaning depends
 * on which constructor filled them. Kind 0 settles an incoming result for a JobRequest against the
 * dispatcher's cache, works out a retry level, and then either caches the request as terminal or
 * updates it; it returns that level with the chosen payload. Kinds 1 and 3 run under a
 * ReentrantLock: kind 1 dispatches a request or falls back to a callback, and kind 3 handles a
 * ping reply. Kind 2 creates a Softpay client on the current dispatch worker or through the
 * executor, and sends any failure to the printer callback the same way. Any other kind logs a
 * remote-disconnect retry and reconnects through the config's connector.
 */
package app.dispatch;

import app.payment.ErrorHandler;

import android.os.Handler;

import base.LifecycleState;
import util.pair.Pair;
import base.Result2;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import support.collections.Collections2;
import app.collections.HandlerLookup;
import app.connection.ClientConnection;
import app.connection.ClientConnector;
import app.connection.Config;
import app.connection.Ping;
import app.connection.Pinger;
import app.connection.ReplyCallback;
import app.connection.ConnectionRequest;
import app.connection.RowLayout;
import app.data.Expirable;
import payment.driver.SoftpayClientFactory;
import executor.Executor2;
import functions.Callable;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.MessengerConnection;
import app.PersistableState;
import app.ProtocolVersion;
import app.payment.ChannelType;
import payment.FailureCause;
import app.payment.ProcessingStatus;
import app.payment.ResultException;
import app.report.CommonHelper;
import support.types.BaseTask;
import support.types.BooleanHolder;
import support.types.ObjectUtils;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each branch of call casts the slots to the types its kind expects, so the constructor used must
 * match the branch; a mismatched layout fails with ClassCastException at the first cast.
 */
public final class SoftpayJob extends BaseTask implements Callable {
    /**
     * The typed constructors set this to 1, 2 or 3. Kind 0 and the default branch are reachable
     * only through the generic constructor.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    /**
     * Stores the slots exactly as given. This is the only way to build kind 0 or any kind handled
     * by the default branch, so the caller must lay out the slots as those branches cast them.
     */
    public SoftpayJob(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, int discriminator) {
        this.kind = discriminator;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    /**
     * Kind 1 layout: request in first, dispatcher in second, lock in third, the extra object in
     * fourth, the persisted state in fifth and the row layout in sixth.
     */
    public SoftpayJob(ReentrantLock reentrantLock, AbstractDispatcher dispatcher, JobRequest request, PersistableState state, Object obj, RowLayout rowLayout) {
        this.kind = 1;
        this.third = reentrantLock;
        this.second = dispatcher;
        this.first = request;
        this.fifth = state;
        this.fourth = obj;
        this.sixth = rowLayout;
    }

    /**
     * Kind 2 layout: client factory in first, activity in second, the string in third, the set in
     * fourth, the handler lookup in fifth and the printer callback in sixth.
     */
    public SoftpayJob(SoftpayClientFactory softpayClientFactory, SoftpayPaymentActivity softpayPaymentActivity, Set set, String str, HandlerLookup valueCallback, MultiPurposeCallback multiPurposeCallback) {
        this.kind = 2;
        this.first = softpayClientFactory;
        this.second = softpayPaymentActivity;
        this.fourth = set;
        this.third = str;
        this.fifth = valueCallback;
        this.sixth = multiPurposeCallback;
    }

    /**
     * Kind 3 layout: lock in first, pinger in second, the expected ping id in third, the reply in
     * fourth, the ping in fifth and the ping error in sixth.
     */
    public SoftpayJob(ReentrantLock reentrantLock, Pinger pinger, Ping ping, String str, Object obj, ResultException resultException) {
        this.kind = 3;
        this.first = reentrantLock;
        this.second = pinger;
        this.fifth = ping;
        this.third = str;
        this.fourth = obj;
        this.sixth = resultException;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // These two constants are the only statuses kind 0 produces for a request that is
                // not yet terminal.
                ProcessingStatus processingStatus = ProcessingStatus.SUCCEEDED;
                ProcessingStatus processingStatus2 = ProcessingStatus.FAILED;
                Pair result;
                // A request already in a terminal state is neither cached nor updated again. The
                // result is logged and dropped, and the job returns level 0 with a null payload.
                if (((JobRequest) this.first).state.isTerminal()) {
                    DelegatingLogger logger = ((AbstractDispatcher) this.second).logger;
                    String str = (String) this.third;
                    // The logged value is the fourth slot when it is non-null, otherwise the
                    // fifth, which matches how the two slots are ranked below.
                    logger.logFormatted(5, "Request already final, ignoring result: '%s' -> %s: %s", str, (JobRequest) this.first, this.fourth == null ? this.fifth : this.fourth);
                    result = new Pair(0, null);
                } else {
                    // Looks up the cached entry by requestId in the cache's backing map. A missing
                    // entry gives a null status and falls through to the last branch below.
                    JobRequest2 entry = (JobRequest2) ((LinkedHashMap) ((AbstractDispatcher) this.second).cache.matrix.data).get(((JobRequest) this.first).requestId);
                    ProcessingStatus entryState = entry != null ? entry.status : null;
                    Result2 statusResult;
                    // A completed cache entry holding a ActionResult wins over the incoming
                    // result. The status is forced to FAILED with the record as payload, and
                    // failureResult follows request.isFailed(), which alone yields level 0 below.
                    if (entryState == ProcessingStatus.COMPLETED && (entry.payload instanceof ActionResult)) {
                        DelegatingLogger logger = ((AbstractDispatcher) this.second).logger;
                        if (logger != null && logger.delegate.isLoggable(3)) {
                            ActionResult record = (ActionResult) entry.payload;
                            Pair twoResult;
                            // The pair holds whether the record already matches the fourth slot,
                            // plus a throwable to attach to the log. The checks run in order: a
                            // match first, then a Throwable in the fourth slot, then a failed
                            // request, which builds a job from the record.
                            if (record.matchesTarget(this.fourth)) twoResult = new Pair(true, null);
                            else if (this.fourth instanceof Throwable)
                                twoResult = new Pair(false, this.fourth);
                            else if (((JobRequest) this.first).isFailed())
                                twoResult = new Pair(false, record.createJob(null));
                            else
                                twoResult = new Pair(false, null);

                            boolean alreadyFailed = (Boolean) twoResult.first;
                            Throwable rawException = (Throwable) twoResult.second;
                            LogRecord2 logRecord;
                            // A matching record is logged as a plain "already failed" record.
                            // Otherwise an error record carries the throwable chosen above, which
                            // may be null, together with the ignored incoming value.
                            if (alreadyFailed) {
                                Object[] argsLocal = new Object[]{(String) this.third, (JobRequest) this.first, entry.payload};
                                logRecord = logger.delegate.createRecord("Request already failed: '%s' -> %s: %s", argsLocal);
                            } else {
                                Object[] argsLocal = new Object[]{(String) this.third, (JobRequest) this.first, this.fourth, entry.payload};
                                logRecord = logger.delegate.createErrorRecord(rawException, "Request already failed, ignoring failure: '%s' -> %s: %s -> %s", argsLocal);
                            }
                            if (logRecord != null) {
                                logger.endSpan(logger.delegate.getTag(), 3, logRecord);
                            } else if (logRecord != null) {
                                logger.logObject(3, logRecord, logger.delegate.getTag());
                            }
                        }
                        // Whether the request reports failure is taken fresh here, apart from the
                        // logging above, so the level computed later does not depend on the log
                        // level.
                        Boolean failureResult = ((JobRequest) this.first).isFailed();
                        statusResult = new Result2(processingStatus2, entry.payload, failureResult);
                    } else {
                        // A completed entry without a ActionResult counts as SUCCEEDED. It keeps
                        // the cached payload and falls back to the fifth slot only when that
                        // payload is null. A non-null fourth slot is only logged as an ignored
                        // failure and is not passed on.
                        if (entryState == ProcessingStatus.COMPLETED) {
                            Object payload = entry.payload != null ? entry.payload : this.fifth;
                            DelegatingLogger logger2 = ((AbstractDispatcher) this.second).logger;
                            if (logger2 != null && this.fourth != null && logger2.delegate.isLoggable(3)) {
                                // Converts the fourth slot to a Throwable so the error record can
                                // carry it; the record is built only when that slot is non-null.
                                Throwable error = ErrorUtils.toThrowable(this.fourth);
                                Object[] errorArgs = {(String) this.third, (JobRequest) this.first, this.fourth, payload};
                                LogRecord2 logRecord = logger2.delegate.createErrorRecord(error, "Request already completed, ignoring failure: '%s' -> %s: %s -> %s", errorArgs);
                                if (logRecord != null) {
                                    logger2.endSpan(logger2.delegate.getTag(), 3, logRecord);
                                } else if (logRecord != null) {
                                    logger2.logObject(3, logRecord, logger2.delegate.getTag());
                                }
                            }
                            // The failure flag is false here, so a completed entry without an
                            // ActionResult never yields level 0.
                            Boolean noFailure = Boolean.valueOf(false);
                            statusResult = new Result2(processingStatus, payload, noFailure);
                        } else {
                            // With no completed entry, the status is FAILED whenever the fourth
                            // slot is non-null, and the payload prefers the fifth slot. Example:
                            // fourth holds an error and fifth is null, giving FAILED with the
                            // error as payload. Fourth is null and fifth holds a value, giving
                            // SUCCEEDED with that value.
                            ProcessingStatus status0 = this.fourth != null ? processingStatus2 : processingStatus;
                            Object payload0 = this.fifth != null ? this.fifth : this.fourth;
                            Boolean failureResult0 = Boolean.valueOf(false);
                            statusResult = new Result2(status0, payload0, failureResult0);
                        }
                    }
                    ProcessingStatus reqState = (ProcessingStatus) statusResult.first;
                    Object requestObj = statusResult.second;
                    boolean failureResult = (Boolean) statusResult.third;
                    // The delay is read while holding the resolved options' monitor, so the read
                    // is ordered with other code that locks the same options object.
                    RequestOptions delayOptions = ((JobRequest) this.first).getResolved();
                    Long delay;
                    synchronized (delayOptions) {
                        delay = delayOptions.delay;
                    }
                    // A null delay counts as 0. That value is passed on as timeLevel to the cache
                    // or update call whatever level results.
                    long timeLevel = delay != null ? delay.longValue() : 0L;
                    // Retry level, checked in order: 0 when the request reports failed against a
                    // cached record; 1 when the channel label is not "B", when retry is disabled
                    // in config, or when canReport(false) refuses; 2 when the options set noRetry,
                    // when a registry entry already matches this request, or when no delay is set;
                    // 3 only when every check passes and the delay is non-zero. Example: label
                    // "B", retry enabled, no matching entry, canReport true and delay 500 gives 3;
                    // the same with a null delay gives 2. The third slot must be non-null unless
                    // failureResult is true, because equals is called on it.
                    int calculationLevel = failureResult ? 0 : !((String) this.third).equals("B") ? 1 : Boolean.TRUE.equals(((JobRequest) this.first).getOptions().noRetry) ? 2 : !((AbstractDispatcher) this.second).getConfig().isRetryEnabled()
                        ? 1 : ((JobRequest2) Collections2.firstOrNull(TaskGroup.collectUntilStop(((AbstractDispatcher) this.second).client.getSession().registry.getAllTasks(), new RequestFlagCalculator((JobRequest) this.first, 1)::d))) != null ? 2 : !((JobRequest) this.first).canReport(false) ? 1 : timeLevel != 0 ? 3 : 2;
                    // level 3 schedules a delayed result check
                    DelayedResultCheck abort = null;
                    // The delayed check is built only at level 3. It carries the request, the
                    // dispatcher, the chosen payload, the fifth and fourth slots, and the sixth
                    // slot cast to ForegroundTracker. At lower levels null is passed on instead.
                    if (calculationLevel >= 3) {
                        abort = new DelayedResultCheck((JobRequest) this.first, (AbstractDispatcher) this.second, requestObj, this.fifth, this.fourth, (ForegroundTracker) this.sixth);
                    }
                    // Terminal statuses go to putRequestInCache. Any other status goes through
                    // updateRequest with a null argument and the trailing value 4. Both calls
                    // receive the same abort object and delay.
                    if (reqState.isTerminal()) {
                        ((AbstractDispatcher) this.second).putRequestInCache((JobRequest) this.first, reqState, abort, timeLevel);
                    } else {
                        AbstractDispatcher.updateRequest(((AbstractDispatcher) this.second), (JobRequest) this.first, reqState, null, abort, timeLevel, 4);
                    }
                    Integer levelResult = Integer.valueOf(calculationLevel);
                    // The caller gets the level from 0 to 3 together with the payload; the early
                    // terminal branch above always returns level 0 with null.
                    result = new Pair(levelResult, requestObj);
                }
                return result;
            }
            case 1: {
                JobRequest req = (JobRequest) this.first;
                AbstractDispatcher dispatcher = (AbstractDispatcher) this.second;
                ReentrantLock lock = (ReentrantLock) this.third;
                // The clock reads here and in the finally block discard their results, so they do
                // not affect the dispatch.
                System.currentTimeMillis();
                boolean acquired = false;
                try {
                    // Waits up to 1000 ms for the lock. On timeout or interruption it falls back
                    // to a blocking lock(), so the body always runs holding the lock. The
                    // InterruptedException is swallowed, and the blocking lock() that follows does
                    // not respond to interruption.
                    acquired = lock.tryLock(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException unused) {}
                if (!acquired) lock.lock();
                try {
                    // A non-null result from the priority dispatch (arguments 4 and 12) is posted
                    // to the dispatcher's handler under key 110, wrapped in a RequestAction. A
                    // null result falls back to dispatchCallback with the persisted state, the
                    // fourth slot and a TextTransformer over the row layout.
                    ActionResult resultObj = AbstractDispatcher.dispatchWithPriority(dispatcher, req, 4, 12);
                    if (resultObj != null) {
                        dispatcher.postToHandler(
                                req, 110, false,
                                new RequestAction(dispatcher, req, resultObj, 4));
                    } else {
                        AbstractDispatcher.dispatchCallback(dispatcher, req,
                                (PersistableState) this.fifth,
                                this.fourth,
                                new TextTransformer(dispatcher, req, (RowLayout) this.sixth));
                    }
                    return LifecycleState.INSTANCE;
                } finally {
                    // This releases the single hold taken by either tryLock or lock(), so the lock
                    // is freed even when dispatch throws.
                    lock.unlock();
                    System.currentTimeMillis();
                }
            }
            case 2: {
                // Used only as the empty thread-name suffix on the failure path below.
                String emptySuffix = "";
                // This shared instance serves as the expirable object checked before dispatching
                // and appears in every log message of this branch.
                ByteList helper = ByteList.instance;
                SoftpayClientFactory factory = (SoftpayClientFactory) this.first;
                SoftpayPaymentActivity activity = (SoftpayPaymentActivity) this.second;
                Set set = (Set) this.fourth;
                String str = (String) this.third;
                HandlerLookup callback = (HandlerLookup) this.fifth;
                MultiPurposeCallback printerCallback = (MultiPurposeCallback) this.sixth;
                Throwable logThrowable;
                try {
                    // Reads the current dispatch key and then clears it with null. A missing key
                    // throws the "!callback" IllegalStateException, which the outer catch turns
                    // into the failure path below.
                    Integer currentTask = DispatchContext.getCurrentKey();
                    DispatchContext.setCurrentKey(currentTask, null);
                    if (currentTask == null) {
                        IllegalStateException error = new IllegalStateException("!callback", null);
                        ErrorUtils.attachStackTrace(error, ByteList.trace);
                        throw error;
                    }
                    int taskId = currentTask;
                    // The described key name is used in the disposed-dispatch log and handed to
                    // the executor task.
                    String expiredStr = ErrorMessages2.messages.describe(currentTask, true);
                    Handler handler2 = DispatchContext.getCurrentHandler();
                    // isOtherThread, the negation, is recorded in each ScheduledEvent. It also
                    // adds a "!" suffix to the executor thread name.
                    boolean isSameThread = DispatchContext.isOnHandlerLooper(handler2);
                    boolean isOtherThread = !isSameThread;
                    Closeable2 worker;
                    if (handler2 instanceof Closeable2) worker = (Closeable2) handler2;
                    else worker = null;
                    // runs inline on a live worker, otherwise hands over to the executor
                    if (worker != null && !worker.isVerbose()) {
                        Expirable expirableHelper = helper instanceof Expirable ? (Expirable) helper : null;
                        boolean isExpiredCheck = expirableHelper != null && expirableHelper.isExpired();
                        // When the helper has expired, dispatch is skipped and only logged at
                        // level 5, unless the key is 110, which still dispatches.
                        if (isExpiredCheck && taskId != 110) {
                            DelegatingLogger log = DispatchContext.getLogger();
                            if (log != null && log.delegate.isLoggable(5)) {
                                Logger2 logger3 = log.delegate;
                                String errorMsg = "!dispatch: " + expiredStr + " ~ " + helper;
                                IllegalStateException error = new IllegalStateException(errorMsg, null);
                                ErrorUtils.attachStackTrace(error, ByteList.trace);
                                LogRecord2 record = logger3.createErrorRecord(error, "Cannot dispatch, disposed: %s ~ %s", expiredStr, helper);
                                if (record != null) {
                                    log.endSpan(logger3.getTag(), 5, record);
                                } else if (record != null) {
                                    log.logObject(5, record, logger3.getTag());
                                }
                            }
                        } else {
                            long startTime = System.currentTimeMillis();
                            try {
                                BooleanHolder retryFlag = new BooleanHolder();
                                // The client factory reports to this callback, which bundles a
                                // fresh retry flag with the factory, the string, the set and both
                                // callbacks.
                                ResourceTints futureCallback = new ResourceTints(
                                        retryFlag,
                                        factory, str, set,
                                        callback, printerCallback);
                                factory.createClient(set, futureCallback);
                            } catch (Throwable th) {
                                // A throwable from client creation is stored as the pending error
                                // with a false flag. Only if storing it fails is the pending error
                                // taken at once, recorded and rethrown.
                                try {
                                    DispatchContext.setPendingError(new Pair(th, false));
                                } catch (Throwable th2) {
                                    Pair pendingError = DispatchContext.takePendingError();
                                    Throwable pendingThrowable = (Throwable) pendingError.first;
                                    boolean suppressError = (Boolean) pendingError.second;
                                    ScheduledEvent event = new ScheduledEvent(
                                            taskId,
                                            startTime,
                                            "exec",
                                            DispatchContext.isCoerced(),
                                            isOtherThread,
                                            isExpiredCheck,
                                            pendingThrowable);
                                    worker.getOutbound().record(event);
                                    DispatchContext.rethrowSuppressed(taskId, pendingThrowable, suppressError);
                                    throw th2;
                                }
                            }
                            // After the call, whether it succeeded or failed, the pending error is
                            // taken back. It is recorded as an "exec" ScheduledEvent with the
                            // start time, the coerced flag, the thread flag and the expiry flag,
                            // then passed with its flag to rethrowSuppressed.
                            Pair pendingResult = DispatchContext.takePendingError();
                            Throwable resultThrowable = (Throwable) pendingResult.first;
                            boolean resultSuppressed = (Boolean) pendingResult.second;
                            ScheduledEvent resultEvent = new ScheduledEvent(
                                    taskId,
                                    startTime,
                                    "exec",
                                    DispatchContext.isCoerced(),
                                    isOtherThread,
                                    isExpiredCheck,
                                    resultThrowable);
                            worker.getOutbound().record(resultEvent);
                            DispatchContext.rethrowSuppressed(taskId, resultThrowable, resultSuppressed);
                        }
                    } else {
                        String threadName;
                        // Without a live worker, or with a verbose one, the work goes to the
                        // executor. The thread name comes from the worker or defaults to
                        // "softpay-thread", with "!" added when off the handler's looper. Example:
                        // a worker named "pos" called off its looper runs on "pos!".
                        if (worker == null || (threadName = worker.getName()) == null) threadName = "softpay-thread";
                        Executor2.execute(String.valueOf(taskId), threadName.concat(!isSameThread ? "!" : ""),
                                new DispatchTask9(taskId, null, isOtherThread, worker, expiredStr, factory, activity, set, str, callback, printerCallback));
                    }
                    // A null value here marks success. Any throwable from the block above,
                    // including the "!callback" error, is logged at level 6 and kept for the
                    // failure path.
                    logThrowable = null;
                } catch (Throwable th) {
                    DelegatingLogger log = DispatchContext.getLogger();
                    if (log != null) {
                        log.logException(6, th, "Suppressed %s callback exception: %s -> %s", ChannelType.POS, ErrorMessages2.messageFor(null), helper);
                    }
                    logThrowable = th;
                }
                // The failure path repeats the same dispatch pattern. It sets the current key with
                // level 0 rather than null and delivers the throwable to the printer callback. A
                // missing key here throws out of call, because no outer catch encloses this block.
                if (logThrowable != null) {
                    Integer level = 0;
                    Integer key = DispatchContext.getCurrentKey();
                    DispatchContext.setCurrentKey(key, level);
                    if (key == null) {
                        IllegalStateException ise = new IllegalStateException("!callback", null);
                        ErrorUtils.attachStackTrace(ise, ByteList.trace);
                        throw ise;
                    }
                    int keyValue = key;
                    String keyName = ErrorMessages2.messages.describe(key, true);
                    Handler currentHandler = DispatchContext.getCurrentHandler();
                    boolean matchesMain = DispatchContext.isOnHandlerLooper(currentHandler);
                    boolean negation = !matchesMain;
                    Closeable2 briefWorker;
                    if (currentHandler instanceof Closeable2) briefWorker = (Closeable2) currentHandler;
                    else briefWorker = null;
                    if (briefWorker != null && !briefWorker.isVerbose()) {
                        Expirable expirableCheck = helper instanceof Expirable ? (Expirable) helper : null;
                        boolean exp = expirableCheck != null && expirableCheck.isExpired();
                        // As on the success path, an expired helper blocks delivery unless the key
                        // is 110.
                        if (exp && keyValue != 110) {
                            DelegatingLogger log2 = DispatchContext.getLogger();
                            if (log2 != null) {
                                Logger2 lg2 = log2.delegate;
                                if (lg2.isLoggable(5)) {
                                    String msg = "!dispatch: " + keyName + " ~ " + helper;
                                    IllegalStateException ise2 = new IllegalStateException(msg, null);
                                    ErrorUtils.attachStackTrace(ise2, ByteList.trace);
                                    LogRecord2 rec2 = lg2.createErrorRecord(ise2, "Cannot dispatch, disposed: %s ~ %s", keyName, helper);
                                    if (rec2 != null) {
                                        log2.endSpan(lg2.getTag(), 5, rec2);
                                    } else if (rec2 != null) {
                                        log2.logObject(5, rec2, lg2.getTag());
                                    }
                                }
                            }
                        } else {
                            long startTime2 = System.currentTimeMillis();
                            try {
                                // The printer callback gets a null first argument and a result
                                // built from the caught throwable.
                                printerCallback.process(null, CommonHelper.toResult(logThrowable, null, null));
                            } catch (Throwable fallbackEx) {
                                try {
                                    DispatchContext.setPendingError(new Pair(fallbackEx, false));
                                } catch (Throwable finalEx) {
                                    Pair fallbackErrorReporter = DispatchContext.takePendingError();
                                    Throwable fallbackError = (Throwable) fallbackErrorReporter.first;
                                    boolean fallbackSuppressed = (Boolean) fallbackErrorReporter.second;
                                    ScheduledEvent fallbackEvent = new ScheduledEvent(
                                            keyValue,
                                            startTime2,
                                            "exec",
                                            DispatchContext.isCoerced(),
                                            negation,
                                            exp,
                                            fallbackError);
                                    briefWorker.getOutbound().record(fallbackEvent);
                                    DispatchContext.rethrowSuppressed(keyValue, fallbackError, fallbackSuppressed);
                                    throw finalEx;
                                }
                            }
                            // The pending error is taken back and recorded as an event even after
                            // a successful callback, mirroring the client-creation path above.
                            Pair errorCheck = DispatchContext.takePendingError();
                            Throwable checkedError = (Throwable) errorCheck.first;
                            boolean checkedSuppressed = (Boolean) errorCheck.second;
                            ScheduledEvent checkEvent = new ScheduledEvent(
                                    keyValue,
                                    startTime2,
                                    "exec",
                                    DispatchContext.isCoerced(),
                                    negation,
                                    exp,
                                    checkedError);
                            briefWorker.getOutbound().record(checkEvent);
                            DispatchContext.rethrowSuppressed(keyValue, checkedError, checkedSuppressed);
                        }
                    } else {
                        String threadName2;
                        if (briefWorker == null || (threadName2 = briefWorker.getName()) == null) threadName2 = "softpay-thread";
                        // The executor task carries the key, the thread flag, the worker, the key
                        // name, the printer callback and the throwable, so the callback can run on
                        // that thread.
                        Executor2.execute(String.valueOf(keyValue), threadName2.concat(!matchesMain ? "!" : emptySuffix),
                                new DispatchTask10(keyValue, null, negation, briefWorker, keyName, printerCallback, logThrowable));
                    }
                }
                // Kind 2 returns the same value whether creation succeeded, failed or was skipped
                // as disposed.
                return LifecycleState.INSTANCE;
            }
            case 3: {
                String pingId = (String) this.third;
                ResultException pingError = (ResultException) this.sixth;
                Object reply = this.fourth;
                Ping ping = (Ping) this.fifth;
                Pinger pingerRef = (Pinger) this.second;
                // The host and connection are read from the pinger before locking; the host's
                // logger serves every log in this branch.
                MessengerConnection targetConn = pingerRef.host;
                ClientConnection clientConn = pingerRef.connection;
                ReentrantLock lock2 = (ReentrantLock) this.first;
                // The lock is taken the same way as in kind 1: a 1000 ms tryLock, then a blocking
                // lock() if needed.
                System.currentTimeMillis();
                boolean acquired2 = false;
                try {
                    acquired2 = lock2.tryLock(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException unused) {}
                if (!acquired2) lock2.lock();

                try {
                    // While the connection has pending requests, the reply is only logged and the
                    // pinger restarts, whether or not the ping is valid.
                    if (clientConn.hasPendingRequests()) {
                        Logger2 execLogger = targetConn.logger;
                        if (execLogger != null && execLogger.isLoggable(3)) {
                            // The logged value is the reply when present, otherwise the ping
                            // error.
                            Object payload = reply != null ? reply : pingError;
                            LogRecord2 reqRecord = execLogger.createRecord(
                                    "Ignoring ping reply, connection is busy: %s -> %s",
                                    payload,
                                    ping);
                            if (reqRecord != null) {
                                execLogger.endSpan(execLogger.getTag(), 3, reqRecord);
                            } else if (reqRecord != null) {
                                execLogger.logObject(3, reqRecord, execLogger.getTag());
                            }
                        }
                        pingerRef.restart();
                    } else if (Ping.isValid(ping)) {
                        // Compares the expected id string with the reply object; a mismatch is
                        // logged at level 5 and nothing else happens.
                        boolean equalIds = ObjectUtils.areEqual(pingId, reply);
                        if (!equalIds) {
                            targetConn.logger.logFormatted(5,
                                "Ignoring ping response with different id: %s != %s -> %s",
                                pingId, reply, ping);
                        } else if (pingError != null && clientConn.owner.isConnected()) {
                            clientConn.sendNotification(
                                "connection invalid: " + pingId + " - " + pingError,
                                490, 80, false);
                        } else {
                            // Otherwise schedules the next ping with the sequence one higher,
                            // after 20000 ms. Example: a reply to sequence 7 schedules sequence 8.
                            int nextSeq = ping.sequence + 1;
                            pingerRef.schedule(nextSeq, 20000L);
                        }
                    }
                    return LifecycleState.INSTANCE;
                } finally {
                    lock2.unlock();
                    System.currentTimeMillis();
                }
            }
            // Reached for every kind other than 0 to 3. The slots must hold the connection in
            // first, the config in second, the validator in third, the handler in fourth, the
            // reply callback in fifth and the protocol version in sixth.
            default: {
                MessengerConnection connection = ((MessengerConnection) this.first);
                Logger2 logger = connection.logger;
                ProtocolVersion version = (ProtocolVersion) this.sixth;
                RequestValidator validatorObj = (RequestValidator) this.third;
                if (logger != null && logger.isLoggable(4)) {
                    // The reason in the log is always the fixed text "no code", since no
                    // disconnect code is passed to this job.
                    String reasonStr = "no code";
                    LogRecord2 msgRecord = logger.createRecord("Retrying because remote disconnect: (%s, %s) -> %s", version, reasonStr, validatorObj);
                    if (msgRecord != null) {
                        logger.endSpan(logger.getTag(), 4, msgRecord);
                    } else if (msgRecord != null) {
                        logger.logObject(4, msgRecord, logger.getTag());
                    }
                }
                Config config = (Config) this.second;
                Handler resultHandler = (Handler) this.fourth;
                ReplyCallback replyCb = (ReplyCallback) this.fifth;
                ClientConnector connector = config.connector;
                // The request counts as recoverable when the validator is null, when its owner is
                // not an ErrorHandler, or when that handler reports recoverable. Only an
                // ErrorHandler that says no makes it non-recoverable.
                FailureCause errorRef = validatorObj != null ? validatorObj.owner : null;
                ErrorHandler castError = errorRef instanceof ErrorHandler ? (ErrorHandler) errorRef : null;
                boolean validResult = castError != null ? castError.isRecoverable() : true;
                ConnectionRequest replyTaskObj = new ConnectionRequest(replyCb, config, validatorObj, true, resultHandler);
                // Recoverable cases reconnect with mode 2 and non-recoverable ones with mode 1.
                // The ConnectionRequest is built with the true flag either way.
                connector.connect(!validResult ? 1 : 2, replyTaskObj);
                // The default branch returns as soon as connect has been called.
                return LifecycleState.INSTANCE;
            }
        }
    }
}
