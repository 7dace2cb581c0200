/*
 * Runs one dispatch step for a job as a Callable, always returning LifecycleState.DONE. An expired
 * payload is not run unless its id is 110; it is only logged as a warning when that level is
 * enabled. Otherwise the id is added to the owner's pendingIds and the executor attaches the
 * request state. The resulting failure is passed through DispatchContext's pending-error slot,
 * recorded as ExecutionStats on both the owner's execQueue and the worker's stats, and the id is
 * removed from pendingIds. It then goes to DispatchContext.rethrowSuppressed. The two constructors
 * set kind to 0 or 1, and both kinds run the same steps in call.
 */
package app.bundle;

import app.dispatch.PaymentClient;

import actions.PromptStep;
import app.PersistableState;
import app.data.Expirable;
import app.dispatch.AbstractRequest2;
import app.dispatch.ByteList;
import app.dispatch.DispatchContext;
import app.dispatch.EncryptedPayload;
import app.dispatch.ErrorUtils;
import app.dispatch.ExecutionStats;
import app.dispatch.JobRequest;
import app.dispatch.WorkerThread;
import app.log2.DelegatingLogger;
import billing.OrderKey;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import logging.LogRecord2;
import logger.Logger2;
import support.types.BaseTask;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class DispatchTask extends BaseTask implements Callable {
    public final AbstractRequest2 executor;
    public final WorkerThread listener;
    public final String label;
    public final Object payload;
    public final PersistableState request;
    /**
     * Copied into each ExecutionStats record as the background flag.
     */
    public final boolean background;
    /**
     * Also the id recorded in pendingIds and stats. The value 110 exempts the task from the expiry
     * check.
     */
    public final int id;
    public final JobRequest owner;
    /**
     * Set to 1 by the constructor taking an OrderKey and to 0 by the one taking a PromptStep; call
     * switches on it.
     */
    public final int kind;

    public DispatchTask(Object payload, int id, JobRequest owner, boolean background, WorkerThread worker, String name, JobRequest makeKey, OrderKey key, AbstractRequest2 abstractRequest2, PersistableState state) {
        this.kind = 1;
        this.payload = payload;
        this.id = id;
        this.owner = owner;
        this.background = background;
        this.listener = worker;
        this.label = name;
        this.executor = abstractRequest2;
        this.request = state;
    }

    @Override
    public final Object call() {
        // Fields are copied into locals first, and both switch branches work only on these copies.
        int kind = this.kind;
        PersistableState request = this.request;
        AbstractRequest2 executor = this.executor;
        Object payload = this.payload;
        int id = this.id;
        JobRequest owner = this.owner;
        String label = this.label;
        WorkerThread listener = this.listener;
        switch(kind) {
            case 0:
                {
                    Expirable expirable;
                    if (payload instanceof Expirable) {
                        expirable = (Expirable) payload;
                    } else {
                        expirable = null;
                    }
                    // Only payloads implementing Expirable can count as expired; any other payload
                    // always runs.
                    boolean expired = expirable != null && expirable.isExpired();
                    // An expired payload is skipped unless the id is 110. For example, an expired
                    // payload with id 110 still runs and is recorded with expired set to true.
                    if (expired && id != 110) {
                        DelegatingLogger delegate = DispatchContext.getLogger();
                        if (delegate != null) {
                            Logger2 logger = delegate.delegate;
                            // The warning is built only when level 5 is enabled. Its
                            // IllegalStateException gets a stack trace attached from
                            // ByteList.rootContext before the record is created.
                            if (logger.isEnabled(5)) {
                                String message = "!dispatch: " + label + " ~ " + payload;
                                PaymentClient context = ByteList.rootContext;
                                IllegalStateException error = new IllegalStateException(message, null);
                                ErrorUtils.attachStackTrace(error, context);
                                LogRecord2 record = logger.createRecord(error, "Cannot dispatch, disposed: %s ~ %s", label, payload);
                                if (record != null) {
                                    delegate.publish(logger.getTag(), 5, record);
                                } else if (record != null) {
                                    delegate.enqueue(5, record, logger.getTag());
                                }
                            }
                        }
                    } else {
                        // The id stays in the owner's pendingIds while the step runs and is
                        // removed once its stats are recorded.
                        if (owner != null) {
                            ConcurrentLinkedDeque pendingIds = owner.pendingIds;
                            if (pendingIds != null) {
                                pendingIds.add(id);
                            }
                        }
                        // The start time is taken before the work and is stored in ExecutionStats
                        // as the start of the step.
                        long startedAt = System.currentTimeMillis();
                        try {
                            // A payload that is not a JobRequest fails this cast, and the failure
                            // goes through the same catch path as any other error.
                            JobRequest job = (JobRequest) payload;
                            executor.attachResponse(request);
                            throw null;
                        } catch (Throwable e1) {
                            try {
                                // The caught error is stored in DispatchContext paired with
                                // handled set to FALSE, then read back below, so the stats and the
                                // rethrow decision use the stored values.
                                DispatchContext.setPendingError(new Pair(e1, Boolean.FALSE));
                            } catch (Throwable e2) {
                                // If storing the error itself fails, the same bookkeeping still
                                // runs before that second error is rethrown.
                                Pair state = DispatchContext.takePendingError();
                                Throwable failure = (Throwable) state.first;
                                boolean handled = (Boolean) state.second;
                                Boolean threadFlag = DispatchContext.isCoerced();
                                // Each record holds the id, start time, the label exec, whether
                                // the thread was coerced, the background flag, the expiry flag and
                                // the failure.
                                ExecutionStats stats = new ExecutionStats(this.id, startedAt, "exec", threadFlag, this.background, expired, failure);
                                if (owner != null) {
                                    owner.execQueue.record(stats);
                                    owner.pendingIds.remove(Integer.valueOf(id));
                                }
                                if (listener != null) {
                                    listener.getStats().record(stats);
                                }
                                // Whether the failure propagates is decided by
                                // DispatchContext.rethrowSuppressed from the id and the handled
                                // flag.
                                DispatchContext.rethrowSuppressed(id, failure, handled);
                                throw e2;
                            }
                            Pair state = DispatchContext.takePendingError();
                            Throwable failure = (Throwable) state.first;
                            boolean handled = (Boolean) state.second;
                            Boolean threadFlag = DispatchContext.isCoerced();
                            ExecutionStats stats = new ExecutionStats(this.id, startedAt, "exec", threadFlag, this.background, expired, failure);
                            if (owner != null) {
                                owner.execQueue.record(stats);
                                owner.pendingIds.remove(Integer.valueOf(id));
                            }
                            if (listener != null) {
                                listener.getStats().record(stats);
                            }
                            DispatchContext.rethrowSuppressed(id, failure, handled);
                        }
                    }
                    // DONE is returned both after a skipped expired payload and after a run whose
                    // failure was not rethrown.
                    return LifecycleState.DONE;
                }
            // Kind 1 lands here and follows exactly the same steps as kind 0.
            default:
                {
                    Expirable expirable;
                    if (payload instanceof Expirable) {
                        expirable = (Expirable) payload;
                    } else {
                        expirable = null;
                    }
                    boolean expired = expirable != null && expirable.isExpired();
                    // The same expiry rule applies here: id 110 runs even when expired.
                    if (expired && id != 110) {
                        DelegatingLogger delegate = DispatchContext.getLogger();
                        if (delegate != null) {
                            Logger2 logger = delegate.delegate;
                            if (logger.isEnabled(5)) {
                                String message = "!dispatch: " + label + " ~ " + payload;
                                PaymentClient context = ByteList.rootContext;
                                IllegalStateException error = new IllegalStateException(message, null);
                                ErrorUtils.attachStackTrace(error, context);
                                LogRecord2 record = logger.createRecord(error, "Cannot dispatch, disposed: %s ~ %s", label, payload);
                                if (record != null) {
                                    delegate.publish(logger.getTag(), 5, record);
                                } else if (record != null) {
                                    delegate.enqueue(5, record, logger.getTag());
                                }
                            }
                        }
                    } else {
                        if (owner != null) {
                            ConcurrentLinkedDeque pendingIds = owner.pendingIds;
                            if (pendingIds != null) {
                                pendingIds.add(id);
                            }
                        }
                        // The timing, pendingIds bookkeeping and error routing match the branch
                        // above.
                        long startedAt = System.currentTimeMillis();
                        try {
                            JobRequest job = (JobRequest) payload;
                            executor.attachResponse(request);
                            throw null;
                        } catch (Throwable e1) {
                            try {
                                DispatchContext.setPendingError(new Pair(e1, Boolean.FALSE));
                            } catch (Throwable e2) {
                                Pair state = DispatchContext.takePendingError();
                                Throwable failure = (Throwable) state.first;
                                boolean handled = (Boolean) state.second;
                                Boolean threadFlag = DispatchContext.isCoerced();
                                ExecutionStats stats = new ExecutionStats(this.id, startedAt, "exec", threadFlag, this.background, expired, failure);
                                if (owner != null) {
                                    owner.execQueue.record(stats);
                                    owner.pendingIds.remove(Integer.valueOf(id));
                                }
                                if (listener != null) {
                                    listener.getStats().record(stats);
                                }
                                DispatchContext.rethrowSuppressed(id, failure, handled);
                                throw e2;
                            }
                            Pair state = DispatchContext.takePendingError();
                            Throwable failure = (Throwable) state.first;
                            boolean handled = (Boolean) state.second;
                            Boolean threadFlag = DispatchContext.isCoerced();
                            ExecutionStats stats = new ExecutionStats(this.id, startedAt, "exec", threadFlag, this.background, expired, failure);
                            if (owner != null) {
                                owner.execQueue.record(stats);
                                owner.pendingIds.remove(Integer.valueOf(id));
                            }
                            if (listener != null) {
                                listener.getStats().record(stats);
                            }
                            DispatchContext.rethrowSuppressed(id, failure, handled);
                        }
                    }
                    return LifecycleState.DONE;
                }
        }
    }

    /**
     * This constructor marks the task as kind 0.
     */
    public DispatchTask(Object payload, int id, JobRequest owner, boolean background, WorkerThread worker, String name, JobRequest makeKey, PromptStep step, EncryptedPayload encryptedPayload, AbstractRequest2 abstractRequest2, PersistableState state) {
        this.kind = 0;
        this.payload = payload;
        this.id = id;
        this.owner = owner;
        this.background = background;
        this.listener = worker;
        this.label = name;
        this.executor = abstractRequest2;
        this.request = state;
    }
}
