/*
 * Runs one of many small two-operand jobs selected by an integer kind, so a single Callable type
 * can carry them all. The jobs are: building protocol-version maps, cancelling a job's timer and
 * listener, running a dispatched callback with timing records, setting fields on connection
 * settings and request options, assembling log formatters, pulling a payload out of a bundle,
 * flushing text into a spacer token, and decoding an incoming Messenger Message into a Request.
 * call() reads the stored kind and both operands and casts them to what that branch expects, so
 * the constructor arguments must match the kind. Most branches return LifecycleState.UNIT; kinds 0
 * and 7 return maps, kind 8 returns bytes or null, and kind 13 returns the result of updateFlags.
 */
package app.dispatch;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PersistableBundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import app.DeliveryOptions;
import app.LooperThread;
import app.MessengerConnection;
import app.ProtocolVersion;
import app.VersionBound;
import app.VersionNumber;
import control.AppController;
import app.core.TypedHolder;
import app.data.Expirable;
import app.data.FixedTimedValue;
import executor.Executor2;
import app.keys.BundleEntryKeys;
import app.keys.BundleKeys;
import app.keys.BundleReader;
import app.keys.HashedKey;
import app.keys.PayloadKeys;
import app.keys.ShortLimits;
import app.log2.ArgFormatter;
import app.log2.ArrayStringFormatter;
import app.log2.DelegatingLogger;
import app.log2.LoggerProvider;
import app.log2.ThrowableFormatter;
import logging.LogRecord2;
import logger.Logger2;
import app.database.DBManager;
import app.payment.ErrorResponder;
import app.payment.Location;
import app.payment.ChannelType;
import app.payment.CustomerDisplayDevice;
import app.payment.Outcome;
import app.payment.ResultException;
import app.payment.ValidationLevel;
import app.receipt.layout.CharSymbol;
import app.report2.CashRegisterReportUtils;
import messages.MessageFactory;
import messages.Request;
import app.session.BundleDecoder;
import text.TextUtils2;
import futures.Future2;
import app.tls.AbstractConverter;
import rules.MandatoryMode;
import rules.Sequence;
import rules.SpacerToken;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import callbacks.Envelope;
import functions.Factory;
import support.types.BaseTask;
import support.types.ObjectUtils;

/**
 * Instances are immutable once built; call() may run more than once and each run re-reads the same
 * three fields.
 */
public final class SwitchTask extends BaseTask implements Callable {
    /**
     * Selects the branch in call(): values 0 to 13 each have their own case, and any other value
     * falls to the default branch, which decodes a Message.
     */
    public final int kind;
    /**
     * Untyped operand whose type depends on kind; for example, kind 3 expects a ConnectionSettings
     * here and a ComponentName in second.
     */
    public final Object first;
    public final Object second;

    /**
     * The pairing of kind with operand types is not checked here, so a mismatch only surfaces as a
     * ClassCastException when call() runs.
     */
    public SwitchTask(Object first, Object second, int kind) {
        super();
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        switch (kind) {
            case 0: {
                // Kind 0: first is an array of Pairs mapping ProtocolVersion to a value, and
                // second is the request definition whose type and minor number are read below. The
                // LinkedHashMap keeps array order, and a repeated version keeps its first position
                // but takes the last value.
                RequestDefinition request = (RequestDefinition) second;
                Map supported = new LinkedHashMap<>();
                for (Pair pair : (Pair[]) first) {
                    supported.put((ProtocolVersion) pair.first, pair.second);
                }
                Class<?> requestType = request.type;
                int apiMinor = request.kind;
                // For request types that implement ErrorResponder, both the PRIMARY_LIMIT and
                // SECONDARY_LIMIT versions with the request's minor are forced to FALSE. Because
                // these puts run after the loop, they override any value the pairs gave for those
                // two versions.
                if (ErrorResponder.class.isAssignableFrom(requestType)) {
                    ProtocolVersion primaryVersion = ProtocolVersion.withMinor(ShortLimits.PRIMARY_LIMIT, apiMinor);
                    Boolean disabled = Boolean.FALSE;
                    supported.put(primaryVersion, disabled);
                    supported.put(ProtocolVersion.withMinor(ShortLimits.SECONDARY_LIMIT, apiMinor), disabled);
                }
                return supported;
            }
            case 1: {
                boolean timerWasRunning = false;
                // Kind 1: detaches a job's timer and listener, with second being the tracker that
                // holds the listener.
                JobRequest2 job = (JobRequest2) first;
                ForegroundTracker tracker = (ForegroundTracker) second;
                Future2 timerFuture = job.timer;
                // Counts as running only when a timer exists and the job is not finished; this
                // flag is passed to removeListener below.
                if (timerFuture != null && !job.finished) {
                    timerWasRunning = true;
                }
                if (timerFuture != null) {
                    // The field is cleared before cancelling, and the future itself is the token
                    // passed to removeCallbacksAndMessages on the shared loop handler. Work posted
                    // with that token is therefore dropped, and a second run finds null and skips
                    // this step.
                    job.timer = null;
                    ((LoopHandler) MainDispatcher.lazyLoop.getValue()).removeCallbacksAndMessages(timerFuture);
                }
                Envelope callback = job.callback;
                if (callback != null) {
                    // Cleared before removal so a repeated call finds no callback and does not
                    // remove it twice.
                    job.callback = null;
                    tracker.removeListener(callback, timerWasRunning);
                }
                return LifecycleState.UNIT;
            }
            case 2: {
                // Kind 2: first is the task object and second is the Factory (also a BaseTask)
                // whose create(task) does the actual work, as set up by the two-argument
                // constructor.
                BaseTask baseTask = (BaseTask) second;
                Object task = this.first;
                dispatch:
                if (task != null) {
                    Throwable failure;
                    // Any Throwable from the setup block, or from the rethrow after execution,
                    // ends up in failure and is logged below instead of propagating out of call().
                    failed: {
                        Integer key;
                        int taskKind;
                        boolean offLooper;
                        Closeable2 thread;
                        JobRequest request;
                        boolean isExpired;
                        long startTime;
                        try {
                            key = DispatchContext.getCurrentKey();
                            // The current key is read and then cleared in the context, so each
                            // registered key is consumed by one dispatch. A null key means no
                            // callback was registered, which raises "!callback" with an attached
                            // stack trace.
                            DispatchContext.setCurrentKey(key, null);
                            if (key == null) {
                                PaymentClient context = ByteList.context;
                                IllegalStateException error = new IllegalStateException("!callback", null);
                                ErrorUtils.attachStackTrace(error, context);
                                throw error;
                            }
                            taskKind = key;
                            String codeName = ErrorMessages2.messages.formatCode(key, true);
                            Handler handler = DispatchContext.getCurrentHandler();
                            // offLooper is true when the current thread is not the handler's
                            // looper thread; it is stored in the exec event and adds a "!" to the
                            // thread name on the executor path.
                            boolean inHandler = DispatchContext.isOnHandlerLooper(handler);
                            offLooper = !inHandler;
                            if (handler instanceof Closeable2) {
                                thread = (Closeable2) handler;
                            } else {
                                thread = null;
                            }
                            if (task instanceof JobRequest) {
                                request = (JobRequest) task;
                            } else {
                                request = null;
                            }
                            // When the handler is not a Closeable2, or is verbose, the work is
                            // handed to Executor2 and this branch ends. The job name is built from
                            // the kind and request info: kind 42 with request info "abc" gives
                            // "42-abc", and without a request it is just "42".
                            if (thread == null || thread.isVerbose()) {
                                String jobName = request == null
                                        ? String.valueOf(taskKind)
                                        : taskKind + "-" + request.requestInfo;
                                String threadName;
                                if (thread == null || (threadName = thread.getName()) == null) {
                                    threadName = "acme-thread";
                                }
                                Executor2.submit(jobName, threadName.concat(!inHandler ? "!" : ""),
                                        new DispatchTask10(task, taskKind, request, offLooper, thread, codeName,
                                                (Factory) baseTask));
                                break dispatch;
                            }
                            // From here on the thread is non-null and not verbose, which the
                            // finally block relies on when it calls thread.getOutbound().
                            Expirable expirable;
                            if (task instanceof Expirable) {
                                expirable = (Expirable) task;
                            } else {
                                expirable = null;
                            }
                            isExpired = expirable != null && expirable.isExpired();
                            // Expired tasks are dropped without running, except kind 110, which
                            // still runs when expired. The drop is logged at level 5 only if a
                            // logger exists and that level is enabled.
                            if (isExpired && taskKind != 110) {
                                DelegatingLogger log = DispatchContext.getLogger();
                                if (log == null) {
                                    break dispatch;
                                }
                                Logger2 delegate = log.delegate;
                                if (delegate.isEnabled(5)) {
                                    String text = "!dispatch: " + codeName + " ~ " + task;
                                    PaymentClient context = ByteList.context;
                                    IllegalStateException error = new IllegalStateException(text, null);
                                    ErrorUtils.attachStackTrace(error, context);
                                    LogRecord2 record = delegate.beginError(error,
                                            "Cannot dispatch, disposed: %s ~ %s", codeName, task);
                                    if (record != null) {
                                        log.endSpan(delegate.getTag(), 5, record);
                                    } else if (record != null) {
                                        log.logObject(5, record, delegate.getTag());
                                    }
                                }
                                break dispatch;
                            }
                            if (request != null) {
                                // The key stays in pendingIds while create() runs and is removed
                                // in the finally block.
                                ConcurrentLinkedDeque pendingIds = request.pendingIds;
                                if (pendingIds != null) {
                                    pendingIds.add(key);
                                }
                            }
                            // Taken just before create(), so the recorded event measures from the
                            // start of execution.
                            startTime = System.currentTimeMillis();
                        } catch (Throwable error) {
                            failure = error;
                            break failed;
                        }
                        try {
                            try {
                                ((Factory) baseTask).create(task);
                            } catch (Throwable error) {
                                // An error from create() is parked in the context with suppressed
                                // set to false rather than thrown here, so the finally block can
                                // record it first.
                                DispatchContext.setPendingError(new Pair(error, Boolean.FALSE));
                            } finally {
                                // the outcome is always recorded, also when storing the error failed
                                Pair pending = DispatchContext.takePendingError();
                                Throwable pendingError = (Throwable) pending.first;
                                boolean suppressed = (Boolean) pending.second;
                                boolean coerced = DispatchContext.isCoerced();
                                // The event carries the kind, start time, coerced flag, off-looper
                                // flag, expiry and error. It is recorded in the request's exec
                                // queue and in the thread's outbound record before
                                // rethrowSuppressed runs, so it is kept even when that call
                                // throws.
                                ScheduledEvent event = new ScheduledEvent(taskKind, startTime, "exec",
                                        Boolean.valueOf(coerced), offLooper, isExpired, pendingError);
                                if (request != null) {
                                    request.execQueue.record(event);
                                    request.pendingIds.remove(key);
                                }
                                thread.getOutbound().record(event);
                                // Anything this throws is caught by the enclosing catch and logged
                                // as a suppressed callback exception.
                                DispatchContext.rethrowSuppressed(taskKind, pendingError, suppressed);
                            }
                            break dispatch;
                        } catch (Throwable error) {
                            failure = error;
                        }
                    }
                    // Without a logger, the failure is dropped silently and the branch still
                    // returns UNIT.
                    DelegatingLogger log = DispatchContext.getLogger();
                    if (log != null) {
                        log.logException(6, failure, "Suppressed %s callback exception: %s -> %s", ChannelType.POS,
                                ErrorMessages2.messageFor(null), task);
                    }
                }
                return LifecycleState.UNIT;
            }
            case 3:
                ((ConnectionSettings) first).component = (ComponentName) second;
                return LifecycleState.UNIT;
            case 4: {
                ConnectionSettings settings = (ConnectionSettings) first;
                ValidationLevel validationLevel = (ValidationLevel) second;
                ValidationLevel lowerLevel;
                if (validationLevel != null) {
                    ValidationLevel partial = ValidationLevel.PARTIAL;
                    // Kind 4 clamps the level from below: a level ordered before PARTIAL is raised
                    // to PARTIAL, PARTIAL or higher is kept, and null stays null.
                    lowerLevel = validationLevel.compareTo(partial) < 0 ? partial : validationLevel;
                } else {
                    lowerLevel = null;
                }
                settings.transformation = lowerLevel;
                return LifecycleState.UNIT;
            }
            case 5: {
                ConnectionSettings settings = (ConnectionSettings) first;
                PersistableBundle previous = settings.extras;
                // Kind 5 replaces the extras bundle with second, and null is stored as given.
                settings.extras = (PersistableBundle) second;
                return LifecycleState.UNIT;
            }
            case 6:
                ((ConnectionSettings) first).tag = (String) second;
                return LifecycleState.UNIT;
            case 7: {
                // Kind 7 builds the default type-to-formatter map. The same ArgFormatter instance
                // is wrapped by the ResultException formatter and also serves Outcome directly,
                // while the byte, int and char arrays each get an ArrayStringFormatter with their
                // own conversion.
                Map formatters = new LinkedHashMap<>();
                CustomerDisplayDevice marker = ((LoggerProvider) first).component.config.serviceHandler;
                Class<ResultException> resultException = ResultException.class;
                ArgFormatter inner = new ArgFormatter();
                formatters.put(resultException, new ThrowableFormatter(inner));
                ArrayStringFormatter bytesFormatter = new ArrayStringFormatter(ActionFunction.CONVERT_BYTES);
                formatters.put(byte[].class, bytesFormatter);
                ArrayStringFormatter intsFormatter = new ArrayStringFormatter(ActionFunction.CONVERT_INTS);
                formatters.put(int[].class, intsFormatter);
                ArrayStringFormatter charsFormatter = new ArrayStringFormatter(ActionFunction.CONVERT_CHARS);
                formatters.put(char[].class, charsFormatter);
                formatters.put(Outcome.class, inner);
                Map map = (Map) second;
                if (map != null) {
                    // The caller's map is applied on top, so its entries replace the defaults for
                    // the same class, while the defaults keep their leading positions.
                    LinkedHashMap merged = new LinkedHashMap<>(formatters);
                    merged.putAll(map);
                    formatters = merged;
                }
                return formatters;
            }
            case 8: {
                // Kind 8 looks up a nested bundle under BundleEntryKeys.key and then reads
                // PAYLOAD_KEY from it as bytes. A missing or empty nested bundle gives null, and a
                // failure while reading is logged through the decoder's logger, if it has one,
                // before null is returned.
                BundleDecoder converter = (BundleDecoder) first;
                PersistableBundle bundle = (PersistableBundle) AbstractConverter.getValueFor(
                        (PersistableBundle) second, BundleEntryKeys.key);
                Logger2 owner = (Logger2) converter.logger;
                if (bundle != null && !bundle.isEmpty()) {
                    try {
                        return (byte[]) AbstractConverter.getValueFor(bundle, PayloadKeys.PAYLOAD_KEY);
                    } catch (Throwable throwable) {
                        if (owner != null) {
                            owner.logError(throwable,
                                    "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                    bundle, throwable);
                        }
                    }
                }
                return null;
            }
            case 9:
                ((app.options.RequestOptions) first).flag = (Boolean) second;
                return LifecycleState.UNIT;
            case 10:
                ((app.options.RequestOptions) first).converter = (CharSymbol) second;
                return LifecycleState.UNIT;
            case 11:
                ((app.options.RequestOptions) first).executionMode = (Location) second;
                return LifecycleState.UNIT;
            case 12: {
                StringBuilder content = (StringBuilder) first;
                // Kind 12 turns the buffered text into a REQUIRED SpacerToken and then empties the
                // builder, so the same text is never added twice. An empty builder adds nothing.
                if (content.length() > 0) {
                    SpacerToken item = new SpacerToken(content.toString(), MandatoryMode.REQUIRED);
                    ((Sequence) second).items.add(item);
                    content.setLength(0);
                }
                return LifecycleState.UNIT;
            }
            case 13: {
                LooperThread thread = (LooperThread) first;
                // Kind 13 runs runInherited on the thread first, then logs at level 2 if the
                // connection is pending or at level 6 otherwise, and returns whatever
                // updateFlags(2) yields.
                LooperThread.runInherited(thread);
                MessengerConnection connection = (MessengerConnection) second;
                Logger2 logger = connection.logger;
                int level;
                if (connection.isPending()) {
                    level = 2;
                } else {
                    level = 6;
                }
                if (logger != null && logger.isEnabled(level)) {
                    LogRecord2 logRecord = logger.newRecord(
                            "__6ee22c8eede210f8a380a8f00588d673ecd538de05a34934c125148bcc90a879__%s__563119c54c4a0db34cf800bf9804b698__%s",
                            thread, connection);
                    if (logRecord != null) {
                        logger.endSpan(logger.getTag(), level, logRecord);
                    } else if (logRecord != null) {
                        logger.logObject(level, logRecord, logger.getTag());
                    }
                }
                return connection.updateFlags(2);
            }
            default: {
                LifecycleState lifecycleState = LifecycleState.UNIT;
                // Default kind: first is the receiving connection and second is the incoming
                // Message. flags collects the problems found while decoding, and the router turns
                // them into a status.
                MessengerConnection client = (MessengerConnection) first;
                MessageFactory router = client.host;
                TypedHolder responseHolder = client.replyCache;
                Logger2 clientLogger = client.logger;
                Message message = (Message) second;
                Logger2 logger = router.logger;
                Messenger replyTo = message.replyTo;
                int flags;
                // A message without replyTo sets flag bit 1 and is labelled "client" as its
                // origin.
                if (replyTo == null) {
                    logger.logAt(6,
                            "__c22d9a3607e2a54de1c2ff4901afd71bba8dda9e639748a58d16a94e5f5a41d2__%s__563119c54c4a0db34cf800bf9804b698__%s",
                            message, router);
                    flags = 1;
                } else {
                    flags = 0;
                }
                int arg1 = message.arg1;
                // arg1 packs the version: the unsigned shift takes the high 16 bits (0 to 65535)
                // and the short cast takes the low 16. For example, 0x00020003 gives high 2 and
                // low 3.
                int versionHigh = arg1 >>> 16;
                VersionNumber versionNumber = new VersionNumber((short) arg1, versionHigh);
                LinkedHashMap bundleMap = new LinkedHashMap<>();
                LifecycleState readResult;
                // Bundle entries are read only when the high version part is at least 1 and
                // BundleReader.PRIMARY is non-null; otherwise readResult stays null and flag bit 2
                // is set below.
                if ((versionHigh >= 1 ? BundleReader.PRIMARY : null) != null) {
                    for (HashedKey bundleKey : (Set<HashedKey>) BundleKeys.ALL_KEYS) {
                        try {
                            String name = bundleKey.name;
                            // peekData avoids creating a Bundle when the message carries none. The
                            // class loader is set before getParcelable so that parcelled
                            // PersistableBundles can be unmarshalled.
                            Bundle peeked = message.peekData();
                            BaseBundle value;
                            if (peeked != null) {
                                Bundle data = message.getData();
                                data.setClassLoader(MessageFactory.class.getClassLoader());
                                Parcelable parcelable = data.getParcelable(name);
                                if (parcelable instanceof PersistableBundle) {
                                    value = (PersistableBundle) parcelable;
                                    // Empty bundles are treated as absent and are not put into
                                    // bundleMap.
                                    if (value.size() <= 0) {
                                        value = null;
                                    }
                                } else {
                                    value = null;
                                }
                            } else {
                                value = null;
                            }
                            if (value != null && !value.isEmpty()) {
                                bundleMap.put(bundleKey, value);
                            }
                        } catch (Exception throwable) {
                            logger.logThrowable(6, throwable,
                                    "__3459dc066e62a8c9538f96e031e9fe413699d6c32f307833ce8bf22100c493dc__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                    bundleKey, message);
                            // A failure on one key sets bit 0x10, and the loop goes on to the
                            // remaining keys.
                            flags |= 0x10;
                        }
                    }
                    if (bundleMap.get(BundleKeys.REQUIRED_KEY) == null) {
                        // A missing REQUIRED_KEY entry sets bit 4; it applies only when the keys
                        // were read at all.
                        flags |= 4;
                    }
                    readResult = lifecycleState;
                } else {
                    readResult = null;
                }
                if (readResult == null) {
                    logger.logAt(6,
                            "__63a047d4d9effcb31b9083e797897826dc4d6ad89df7619ae93ac37c41e7f503__%s__563119c54c4a0db34cf800bf9804b698__%s",
                            versionNumber, message);
                    flags |= 2;
                }
                ProtocolVersion pair = CashRegisterReportUtils.toBytePair(message.what);
                VersionBound receiptBounds = DBManager.fromMessage(message);
                String origin = replyTo == null ? "client" : "remote";
                // The router folds the version, bundles and flags into a status, where zero means
                // a clean message.
                int status = router.computeFlags(versionNumber, bundleMap, flags);
                DeliveryOptions delivery = router.deliveryFor(pair);
                BundleReader request = new Request(status, versionNumber, origin, null, pair, receiptBounds,
                        delivery, bundleMap, replyTo);
                boolean degraded;
                if (status != 0) {
                    // bits 1 and 4 of the status reject the message outright
                    boolean rejected;
                    if ((status == 0 || (status & 1) != 1) && (status == 0 || (status & 4) != 4)) {
                        rejected = false;
                    } else {
                        rejected = true;
                    }
                    // The status is logged in binary, left-padded to five digits, so status 6
                    // shows as "00110". Its 4 bit is set, so that message is rejected.
                    clientLogger.logAt(6,
                            "__04210c325547ab2c86c12adbf42fb5ba9e663ea8b4acdc1dd77c32aaea1a48d4__%s__251e2eb295ba40cf8b66ee094e0b48e3__%s__563119c54c4a0db34cf800bf9804b698__%s",
                            rejected ? "__4c313fe8e22c970c58b1142f65e0dc46__"
                                    : "__c4bced54952d0d5d25eeba53f384db09__",
                            eu.elnerex.mapi.opi.ch.a_2.g("sc:",
                                    TextUtils2.padStart(Integer.toBinaryString(status), 5, '0')),
                            message);
                    if (rejected) {
                        return lifecycleState;
                    }
                    // A nonzero status that is not rejected is still delivered, but marked
                    // degraded, which forces priority 6 below.
                    degraded = true;
                } else {
                    degraded = false;
                }
                long now = System.currentTimeMillis();
                // lastSendTime is updated unless the delivery options mark the message as
                // immediate.
                if (delivery == null || !delivery.immediate) {
                    client.lastSendTime = now;
                }
                BaseBundle payload = request.getPayload();
                boolean hasPayload;
                if (payload != null && payload.size() > 0) {
                    hasPayload = true;
                } else {
                    hasPayload = false;
                }
                // cacheResult returns the cached time and a flag; a time of 0 means there was no
                // cache hit.
                Pair cached = responseHolder.cacheResult(receiptBounds, hasPayload);
                long cachedAt = ((Number) cached.first).longValue();
                Object cachedFlag = cached.second;
                boolean cacheHit = cachedAt != 0L;
                int priority;
                // Priority is 6 when degraded, or on a cache hit whose flag is not TRUE and which
                // has a payload. Otherwise it is 5 on any hit or payload, and 3 when there is
                // neither. For example, a hit with flag TRUE and a payload gives 5.
                if (degraded || cacheHit && !ObjectUtils.equalsNullSafe(cachedFlag, Boolean.TRUE) && hasPayload) {
                    priority = 6;
                } else if (cacheHit || hasPayload) {
                    priority = 5;
                } else {
                    priority = 3;
                }
                boolean isExtras;
                // isExtras decides whether the log records also carry the raw message and cache
                // details. It comes from the delivery options, or when those are absent, it is
                // true if debug is enabled or the message is degraded.
                if (delivery != null) {
                    isExtras = delivery.extras;
                } else if (!client.config.debugEnabled && !degraded) {
                    isExtras = false;
                } else {
                    isExtras = true;
                }
                // With inclusive bounds, the binding tracker is checked for an envelope already
                // tracked for this replyTo and these bounds.
                if (receiptBounds.inclusive) {
                    AppController appController = client.bindingTracker;
                    FixedTimedValue cachedEntry = appController.lookupTimedValue(replyTo, receiptBounds);
                    Pair responseEntry = (Pair) cachedEntry.value;
                    Envelope tracked;
                    if (responseEntry != null) {
                        tracked = (Envelope) responseEntry.first;
                    } else {
                        tracked = null;
                    }
                    Long entryTime = cachedEntry.time;
                    // Freshness is judged on the entry's time paired with the tracked envelope,
                    // not on the looked-up value itself.
                    boolean fresh = new FixedTimedValue(entryTime, tracked).isFresh();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    Long age;
                    if (entryTime != null) {
                        long entryMillis = entryTime.longValue();
                        // Age is the number of milliseconds since the entry's time; the conversion
                        // is from milliseconds to milliseconds, so the value is unchanged.
                        age = unit.convert(System.currentTimeMillis() - entryMillis, unit);
                    } else {
                        age = null;
                    }
                    String label = "__f18a4a4725b7c4d5b923743834964ce4__";
                    // A fresh tracked envelope receives the request directly, bypassing
                    // client.listener, and the branch ends here.
                    if (fresh && tracked != null) {
                        if (clientLogger != null && clientLogger.isEnabled(priority)) {
                            LogRecord2 logRecord;
                            if (isExtras) {
                                if (cacheHit) {
                                    String entryLabel;
                                    if (delivery == null || (entryLabel = delivery.label) == null) {
                                        entryLabel = "__f18a4a4725b7c4d5b923743834964ce4__";
                                    }
                                    Object[] args = new Object[7];
                                    args[0] = entryLabel;
                                    args[1] = now - cachedAt;
                                    args[2] = age;
                                    args[3] = receiptBounds;
                                    args[4] = client.replyCache;
                                    args[5] = request;
                                    args[6] = message;
                                    logRecord = clientLogger.newRecord(
                                            "__8e29cdc3dfe1233f272098e7bed19166__%s__81a91850b70720e7695b775e75699e8b__%d__d4b979c8b87059af36cd99c486b40184__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s",
                                            args);
                                } else {
                                    if (delivery != null) {
                                        String deliveryLabel = delivery.label;
                                        if (deliveryLabel != null) {
                                            label = deliveryLabel;
                                        }
                                    }
                                    logRecord = clientLogger.newRecord(
                                            "__8e29cdc3dfe1233f272098e7bed19166__%s__81a91850b70720e7695b775e75699e8b__%d__2ed1494f0e65404a2aa45426e1105d95__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                            label, age, request, message);
                                }
                            } else if (cacheHit) {
                                String entryLabel;
                                if (delivery == null || (entryLabel = delivery.label) == null) {
                                    entryLabel = "__f18a4a4725b7c4d5b923743834964ce4__";
                                }
                                Object[] args = new Object[6];
                                args[0] = entryLabel;
                                args[1] = now - cachedAt;
                                args[2] = age;
                                args[3] = receiptBounds;
                                args[4] = client.replyCache;
                                args[5] = request;
                                logRecord = clientLogger.newRecord(
                                        "__8e29cdc3dfe1233f272098e7bed19166__%s__81a91850b70720e7695b775e75699e8b__%d__d4b979c8b87059af36cd99c486b40184__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                        args);
                            } else {
                                if (delivery != null) {
                                    String deliveryLabel = delivery.label;
                                    if (deliveryLabel != null) {
                                        label = deliveryLabel;
                                    }
                                }
                                logRecord = clientLogger.newRecord(
                                        "__8e29cdc3dfe1233f272098e7bed19166__%s__81a91850b70720e7695b775e75699e8b__%d__2ed1494f0e65404a2aa45426e1105d95__%s",
                                        label, age, request);
                            }
                            if (logRecord != null) {
                                clientLogger.endSpan(clientLogger.getTag(), priority, logRecord);
                            } else if (logRecord != null) {
                                clientLogger.logObject(priority, logRecord, clientLogger.getTag());
                            }
                        }
                        tracked.deliver(client, request, null);
                        return lifecycleState;
                    }
                    // With fallback delivery, any priority other than 6 drops to 2 for the log
                    // below.
                    if (priority != 6 && delivery != null && delivery.fallback) {
                        priority = 2;
                    }
                    if (clientLogger != null && clientLogger.isEnabled(priority)) {
                        LogRecord2 logRecord;
                        if (isExtras) {
                            if (cacheHit) {
                                if (delivery != null) {
                                    String deliveryLabel = delivery.label;
                                    if (deliveryLabel != null) {
                                        label = deliveryLabel;
                                    }
                                }
                                Object[] args = new Object[7];
                                args[0] = label;
                                args[1] = receiptBounds;
                                args[2] = now - cachedAt;
                                args[3] = client.replyCache;
                                args[4] = request;
                                args[5] = message;
                                args[6] = fresh;
                                logRecord = clientLogger.newRecord(
                                        "__db8866a1ee9297b8ee39d386881aa7e7__%s__29b2129bfbbf48d642d8307a75b8eb99__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                        args);
                            } else {
                                if (delivery != null) {
                                    String deliveryLabel = delivery.label;
                                    if (deliveryLabel != null) {
                                        label = deliveryLabel;
                                    }
                                }
                                logRecord = clientLogger.newRecord(
                                        "__db8866a1ee9297b8ee39d386881aa7e7__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s",
                                        label, request, message, fresh);
                            }
                        } else if (cacheHit) {
                            if (delivery != null) {
                                String deliveryLabel = delivery.label;
                                if (deliveryLabel != null) {
                                    label = deliveryLabel;
                                }
                            }
                            logRecord = clientLogger.newRecord(
                                    "__db8866a1ee9297b8ee39d386881aa7e7__%s__29b2129bfbbf48d642d8307a75b8eb99__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                    label, receiptBounds, now - cachedAt, responseHolder, request);
                        } else {
                            if (delivery != null) {
                                String deliveryLabel = delivery.label;
                                if (deliveryLabel != null) {
                                    label = deliveryLabel;
                                }
                            }
                            logRecord = clientLogger.newRecord(
                                    "__db8866a1ee9297b8ee39d386881aa7e7__%s__25d894a16720952f1a404a4c94f4f265__%s",
                                    label, request);
                        }
                        if (logRecord != null) {
                            clientLogger.endSpan(clientLogger.getTag(), priority, logRecord);
                        } else if (logRecord != null) {
                            clientLogger.logObject(priority, logRecord, clientLogger.getTag());
                        }
                    }
                    // Without a fresh envelope, only priority 6 goes on to the listener, and every
                    // lower priority returns without delivering.
                    if (priority != 6) {
                        return lifecycleState;
                    }
                    clientLogger.getLevel();
                    // The priority-6 case falls through to the final log check, now done with
                    // Integer.MIN_VALUE, before delivery to the listener.
                    priority = Integer.MIN_VALUE;
                }
                // Non-inclusive bounds reach here directly with the computed priority, so they are
                // always delivered to client.listener.
                if (clientLogger != null && clientLogger.isEnabled(priority)) {
                    LogRecord2 logRecord;
                    if (isExtras) {
                        if (cacheHit) {
                            logRecord = clientLogger.newRecord(
                                    "__a5e76a6c886f4ff45ac884e30a9e4b7f__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s",
                                    receiptBounds, now - cachedAt, responseHolder, request, message);
                        } else {
                            logRecord = clientLogger.newRecord(
                                    "__2cf4f482523f412ae4c7882222e87dd9__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                    request, message);
                        }
                    } else if (cacheHit) {
                        logRecord = clientLogger.newRecord(
                                "__a5e76a6c886f4ff45ac884e30a9e4b7f__%s__7e574f91ccbb96f6c68001cd5055a105__%d__d032db0f4c538d25e407df33ee7a1d45__%s__563119c54c4a0db34cf800bf9804b698__%s",
                                receiptBounds, now - cachedAt, responseHolder, request);
                    } else {
                        logRecord = clientLogger.newRecord("__2cf4f482523f412ae4c7882222e87dd9__%s", request);
                    }
                    if (logRecord != null) {
                        clientLogger.endSpan(clientLogger.getTag(), priority, logRecord);
                    } else if (logRecord != null) {
                        clientLogger.logObject(priority, logRecord, clientLogger.getTag());
                    }
                }
                client.listener.deliver(client, request, null);
                return lifecycleState;
            }
        }
    }

    /**
     * Builds a kind-2 task; the factory must also be a BaseTask, or the cast here fails.
     */
    public SwitchTask(Object first, Factory factory) {
        super();
        this.kind = 2;
        this.first = first;
        this.second = (BaseTask) factory;
    }

    /**
     * Builds a kind-8 task that extracts the payload bytes from the given bundle with the
     * decoder's logger.
     */
    public SwitchTask(BundleDecoder decoder, PersistableBundle bundle, VersionNumber version) {
        super();
        this.kind = 8;
        this.first = decoder;
        this.second = bundle;
    }
}
