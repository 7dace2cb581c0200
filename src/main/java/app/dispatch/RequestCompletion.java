/*
 * Applies one result to a JobRequest while holding a lock, then reports what should follow as a
 * pair of a state number and the final value. A non-null value is treated as a failure, and
 * fallback is the result preferred on a fresh completion. An already terminal request is only
 * logged. Otherwise the owner's cache entry for the request decides the outcome. With no completed
 * entry the new result is taken, a completed plain payload is kept as success, and a completed
 * ActionResult payload is kept as failure. The state then decides whether a DelayedResultCheck is
 * built, and the outcome is written back through the owner.
 */
package app.dispatch;


import app.log2.DelegatingLogger;
import app.payment.ProcessingStatus;
import support.collections.Collections2;
import util.pair.Pair;
import base.Result2;
import functions.Callable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import logging.LogRecord2;
import logger.Logger2;
import support.types.BaseTask;

public final class RequestCompletion extends BaseTask implements Callable {

    /**
     * Held across the whole completion, from the cache lookup to the write-back.
     */
    public final ReentrantLock lock;
    public final JobRequest request;
    public final AbstractDispatcher owner;
    public final String key;
    public final Object value;
    public final Object fallback;
    /**
     * Only passed on to a DelayedResultCheck when state 3 is reached.
     */
    public final ForegroundTracker pending;

    public RequestCompletion(ReentrantLock lock,
                             JobRequest request,
                             AbstractDispatcher owner,
                             String key,
                             Object value,
                             Object fallback,
                             ForegroundTracker pending) {
        this.lock = lock;
        this.request = request;
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.fallback = fallback;
        this.pending = pending;
    }

    @Override public Object call() {
        ProcessingStatus succeeded = ProcessingStatus.SUCCEEDED;
        ProcessingStatus failed = ProcessingStatus.FAILED;
        ReentrantLock lock = this.lock;

        long holdStartedMs = System.currentTimeMillis();

        boolean acquired = false;

        try {
            // Waits up to one second. On timeout or interruption it falls back to lock(), which
            // blocks without a limit, so the body always runs with the lock held.
            acquired = lock.tryLock(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            // interrupted, fall back to lock() below
        }
        if (!acquired) {
            lock.lock();
        }

        Pair done;
        try {
            JobRequest request = this.request;

            // A terminal request is left unchanged and yields the pair (0, null).
            if (request.state.isTerminal()) {
                // already final
                DelegatingLogger logger = owner.logger;
                String key = this.key;
                Object value = this.value;
                Object display = value;
                // The log shows the value, or fallback when the value is null.
                if (value == null) {
                    display = this.fallback;
                }
                logger.logAt(5, "Request already final, ignoring result: '%s' -> %s: %s", key, request, display);
                done = new Pair(0, null);
            } else {
                AbstractDispatcher owner = this.owner;
                LinkedHashMap map = (LinkedHashMap) owner.cache.matrix.data;
                // A missing entry counts as not completed, so the new result is applied.
                JobRequest2 entry = (JobRequest2) map.get(request.requestId);

                boolean alreadyCompleted = false;
                if (entry != null) {
                    ProcessingStatus status = entry.status;
                    alreadyCompleted = status == ProcessingStatus.COMPLETED;
                }

                Result2 outcome;

                if (!alreadyCompleted) {
                    // fresh completion

                    ProcessingStatus status;
                    // Value null with fallback "ok" gives SUCCEEDED with "ok". Value e with
                    // fallback null gives FAILED with e. When both are set, the status is FAILED
                    // but the result is fallback.
                    if (value != null) {
                        status = failed;
                    } else {
                        status = succeeded;
                    }

                    Object resultValue = fallback;
                    if (resultValue == null) {
                        resultValue = value;
                    }

                    outcome = new Result2(status, resultValue, Boolean.FALSE);
                } else {
                    // entry exists and its state is COMPLETED
                    Object payload = entry.payload;

                    // A ActionResult payload marks the earlier completion as a failure.
                    boolean isFailedPayload = payload instanceof ActionResult;

                    if (!isFailedPayload) {
                        // completed payload, a failure value arriving now is ignored
                        Object resultValue = payload;
                        if (payload == null) {
                            resultValue = this.fallback;
                        }

                        // The failure is only logged at level 3 and then dropped. The outcome
                        // stays SUCCEEDED with the earlier payload, or with fallback when that
                        // payload is null.
                        boolean hasError = value != null;

                        if (hasError) {
                            DelegatingLogger logger = owner.logger;
                            if (logger != null) {
                                Logger2 delegate = logger.delegate;
                                if (delegate.isEnabled(3)) {
                                    Throwable errObj = ErrorUtils.toThrowable(value);
                                    String key = this.key;
                                    LogRecord2 rec = delegate.beginError(
                                            errObj,
                                            "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                            key, request, value, resultValue);
                                    if (rec != null) {
                                        logger.endSpan(delegate.getTag(), 3, rec);
                                    } else if (rec != null) {
                                        logger.logObject(3, rec, delegate.getTag());
                                    }
                                }
                            }
                        }

                        outcome = new Result2(succeeded, resultValue, Boolean.FALSE);
                    } else {
                        // match the failure's target
                        ActionResult failure = (ActionResult) payload;

                        DelegatingLogger logger = owner.logger;
                        if (logger != null) {
                            Logger2 delegate = logger.delegate;
                            if (delegate.isEnabled(3)) {
                                Pair match;

                                // A value matching the failure's target is logged without a
                                // throwable. Otherwise the value itself is attached to the log,
                                // or, when the request has an attachment, a job created from the
                                // failure.
                                if (failure.matchesTarget(value)) {
                                    match = new Pair(Boolean.TRUE, /* reason */ null);
                                } else {
                                    boolean valueIsThrowable = value instanceof Throwable;

                                    if (valueIsThrowable) {
                                        match = new Pair(Boolean.FALSE, value);
                                    } else {
                                        boolean hasAttachment = request.hasAttachment();
                                        if (hasAttachment) {
                                            Throwable cause = failure.createJob(null);
                                            match = new Pair(Boolean.FALSE, cause);
                                        } else {
                                            match = new Pair(Boolean.FALSE, /* reason */ null);
                                        }
                                    }
                                }

                                boolean ignore = (Boolean) match.first;
                                Throwable message = (Throwable) match.second;

                                LogRecord2 rec;
                                if (ignore) {
                                    String key = this.key;
                                    rec = delegate.log(
                                            "Request already failed: '%s' -> %s: %s",
                                            key, request, payload);
                                } else {
                                    String key = this.key;
                                    rec = delegate.beginError(
                                            message,
                                            "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                            key, request, value, payload);
                                }
                                if (rec != null) {
                                    logger.endSpan(delegate.getTag(), 3, rec);
                                } else if (rec != null) {
                                    logger.logObject(3, rec, delegate.getTag());
                                }
                            }
                        }

                        // The earlier failure stands. request.hasAttachment() becomes the third
                        // element, and a true there forces state 0.
                        outcome = new Result2(failed, payload, request.hasAttachment());
                    }
                }

                ProcessingStatus status = (ProcessingStatus) outcome.first;
                Object finalValue = outcome.second;
                boolean flagFinal = (Boolean) outcome.third;

                // retrieve delay from resolved request
                RequestOptions resolved = request.getResolved();

                Long delayBox;
                // The delay is read under the resolved options' monitor; a null delay counts as
                // zero.
                synchronized (resolved) {
                    delayBox = resolved.delay;
                }
                long delayMs;
                if (delayBox != null) {
                    delayMs = (long) delayBox;
                } else {
                    delayMs = 0L;
                }

                // compute `state`
                int state = 0;

                // The state is 0 when flagged final and otherwise 1 for any key other than "B".
                // For "B" it depends on the channel config, the owner config, matching registry
                // entries, canReport and the delay.
                if (flagFinal) {
                    state = 0;
                } else {
                    String key = this.key;
                    boolean isB = key.equals("B");

                    if (!isB) {
                        state = 1;
                    } else {
                        // An enabled channel config gives state 2 without consulting the owner.
                        boolean notNeeded = request.channel.config.enabled;

                        if (notNeeded) {
                            state = 2;
                        } else {
                            boolean forcedB = owner.getConfig().isEnabled();

                            if (!forcedB) {
                                state = 1;
                            } else {
                                ClientManager clientManager = owner.client.getClientManager();

                                RequestFlagCalculator filter = new RequestFlagCalculator(request, 1);

                                Collection registrySnapshot = clientManager.registry.snapshot();

                                // The registry snapshot is copied into a new list and filtered by
                                // a RequestFlagCalculator; any match gives state 2.
                                Collection matched = TaskGroup.collectUntilStop(new java.util.ArrayList(registrySnapshot), filter);

                                JobRequest2 existing = (JobRequest2) Collections2.firstOrNull(matched);

                                if (existing != null) {
                                    state = 2;
                                } else {
                                    // With no match, canReport true and a delay of 500 ms give
                                    // state 3. The same with delay 0 gives 2, and canReport false
                                    // gives 1.
                                    boolean canReport = request.canReport(false);
                                    if (!canReport) {
                                        state = 1;
                                    } else if (delayMs != 0L) {
                                        state = 3;
                                    } else {
                                        state = 2;
                                    }
                                }
                            }
                        }
                    }
                }

                // build check if state >= 3
                DelayedResultCheck check = null;

                // State never exceeds 3, so only state 3 builds a check. The check carries the
                // final value, fallback, the original value and the pending tracker.
                if (state >= 3) {
                    check = new DelayedResultCheck(
                            request,
                            owner,
                            finalValue,
                            fallback,
                            value,
                            pending);
                }

                // persist
                boolean terminal = status.isTerminal();
                // A terminal status is cached through putRequestInCache, and any other status goes
                // through updateRequest; both receive the check and the delay.
                if (terminal) {
                    owner.putRequestInCache(request, status, check, delayMs);
                } else {
                    AbstractDispatcher.updateRequest(owner, request, status, null, check, delayMs, 4);
                }

                done = new Pair(state, finalValue);
            }
        } finally {
            // release
            lock.unlock();

            long elapsed = System.currentTimeMillis();
        }

        // Either (0, null) for an already terminal request or (state, final value).
        return done;
    }
}
