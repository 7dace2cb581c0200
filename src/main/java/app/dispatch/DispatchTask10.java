/*
 * Runs one queued callback for a JobRequest and records the outcome. The constructor used fixes
 * kind, which decides what primary and secondary hold and which callback call() runs: a
 * MultiPurposeCallback given a result built from a Throwable, a ProcessCallback given an entry's
 * key and value, a MultiPurposeCallback given an entry's value, or a Factory given a value. An
 * expired Expirable target is only logged unless id is 110. Otherwise the id is marked pending,
 * the callback runs, and a ScheduledEvent is recorded before DispatchContext.rethrowSuppressed is
 * called. Errors reach the finally block through DispatchContext's pending error.
 */
package app.dispatch;

import app.data.Expirable;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.PaymentEntry;
import app.payment.ProcessCallback;
import app.report.CommonHelper;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import java.util.concurrent.ConcurrentLinkedDeque;
import functions.Callable;
import functions.Factory;
import support.types.BaseTask;
import util.pair.Pair;
import kotlin.Unit;

public final class DispatchTask10 extends BaseTask implements Callable {
    /**
     * Set once by the constructor and read by call() to pick a branch; kind 3 uses the default
     * branch.
     */
    public final int kind;
    /**
     * Added to and removed from the request's pendingIds around the callback and stored in each
     * ScheduledEvent; id 110 is dispatched even when the target has expired.
     */
    public final int id;
    public final JobRequest request;
    /**
     * Copied unchanged into each ScheduledEvent.
     */
    public final boolean flag;
    /**
     * Optional; when set, its outbound log gets the same event as the request's execQueue.
     */
    public final Closeable2 closeable;
    /**
     * Appears only in the log message for an expired target.
     */
    public final String name;
    /**
     * Holds the MultiPurposeCallback for kinds 0 and 2, the PaymentEntry for kind 1 and the plain
     * value for kind 3.
     */
    public final Object primary;
    /**
     * Holds the Throwable for kind 0, the ProcessCallback for kind 1, the PaymentEntry for kind 2
     * and the Factory for kind 3; the casts in call() rely on this pairing.
     */
    public final Object secondary;

    /**
     * Builds kind 3: call() checks value for expiry and passes it to factory.create, whose result
     * is dropped.
     */
    public DispatchTask10(Object value, int id, JobRequest request, boolean flag, Closeable2 closeable, String name, Factory factory) {
        this.kind = 3;
        this.primary = value;
        this.id = id;
        this.request = request;
        this.flag = flag;
        this.closeable = closeable;
        this.name = name;
        this.secondary = factory;
    }

    @Override
    public final Object call() {
        Expirable expirable;
        boolean expired;
        switch (this.kind) {
            // Kind 0 takes expiry from ByteList.instance, not from the callback, and turns
            // the stored throwable into a result for the callback.
            case 0: {
                ByteList monitor = ByteList.instance;
                // A monitor that is not Expirable counts as never expired.
                if (monitor instanceof Expirable) {
                    expirable = (Expirable) monitor;
                } else {
                    expirable = null;
                }
                if (expirable != null) {
                    expired = expirable.isExpired();
                } else {
                    expired = false;
                }
                // Expired targets are only logged, except for id 110 which is always dispatched.
                if (expired && this.id != 110) {
                    // Logging is the only effect here: the callback is not run and no
                    // ScheduledEvent is recorded.
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        // The IllegalStateException is built only when level 5 is enabled, so a
                        // disabled logger skips that work.
                        if (delegate.isEnabled(5)) {
                            Object[] args = {this.name, monitor};
                            PaymentClient paymentClient = ByteList.client;
                            // This exception is never thrown; it only carries the name, the target
                            // and a stack trace for the log record.
                            IllegalStateException error = new IllegalStateException("!dispatch: " + this.name + " ~ " + monitor, null);
                            ErrorUtils.attachStackTrace(error, paymentClient);
                            LogRecord2 record = delegate.beginError(error, "Cannot dispatch, disposed: %s ~ %s", args);
                            // A null record from beginError means nothing is logged for this
                            // target.
                            if (record != null) {
                                logger.endSpan(delegate.getTag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.getTag());
                            }
                        }
                    }
                } else {
                    JobRequest jobRequest = this.request;
                    if (jobRequest != null) {
                        // pendingIds is a concurrent deque, so other threads can see this id as
                        // pending while the callback runs.
                        ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(this.id);
                        }
                    }

                    // Taken before the call, so the event records the start time, not the finish.
                    long currentTimeMillis = System.currentTimeMillis();
                    // The throwable is turned into a result by CommonHelper.toResult and handed to
                    // the callback with a null first argument.
                    try {
                        ((MultiPurposeCallback) this.primary).process(null, CommonHelper.toResult((Throwable) this.secondary, null, null));
                    } catch (Throwable th) {
                        // A throwable from the callback is not rethrown here; it is stored as the
                        // pending error with flag FALSE for the finally block to pick up.
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } finally {
                        // The outcome is recorded whether or not the call failed.
                        Pair pair = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pair.first;
                        // takePendingError must return a Pair whose second element is a Boolean,
                        // since it is unboxed here.
                        boolean errorFlag = (Boolean) pair.second;
                        Boolean coerced = DispatchContext.isCoerced();
                        // The event carries the id, the start time, the tag "exec",
                        // DispatchContext's coerced flag, this task's flag, whether the target had
                        // expired, and the taken error.
                        ScheduledEvent event = new ScheduledEvent(this.id, currentTimeMillis, "exec", coerced, this.flag, expired, error);
                        if (jobRequest != null) {
                            // Recording comes before the id is removed from pendingIds, so the id
                            // stays pending until its event is in execQueue.
                            jobRequest.execQueue.record(event);
                            jobRequest.pendingIds.remove(Integer.valueOf(this.id));
                        }
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        // Runs last, so whatever it does with the error happens after both records
                        // are written and the id is no longer pending.
                        DispatchContext.rethrowSuppressed(this.id, error, errorFlag);
                    }
                }
                // Unit.INSTANCE is returned whether the callback ran or was skipped as expired.
                return Unit.INSTANCE;
            }

            case 1: {
                // Kind 1 checks the PaymentEntry itself for expiry, not the ProcessCallback.
                PaymentEntry paymentEntry = (PaymentEntry) this.primary;
                if ((Object) paymentEntry instanceof Expirable) {
                    expirable = (Expirable) (Object) paymentEntry;
                } else {
                    expirable = null;
                }
                if (expirable != null) {
                    expired = expirable.isExpired();
                } else {
                    expired = false;
                }
                // Same rule as kind 0: an expired entry is only logged, unless id is 110.
                if (expired && this.id != 110) {
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(5)) {
                            // The log message names the entry rather than the callback.
                            Object[] args = {this.name, paymentEntry};
                            PaymentClient paymentClient = ByteList.client;
                            IllegalStateException error = new IllegalStateException("!dispatch: " + this.name + " ~ " + paymentEntry, null);
                            ErrorUtils.attachStackTrace(error, paymentClient);
                            LogRecord2 record = delegate.beginError(error, "Cannot dispatch, disposed: %s ~ %s", args);
                            if (record != null) {
                                logger.endSpan(delegate.getTag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.getTag());
                            }
                        }
                    }
                } else {
                    // The steps from here match kind 0; only the call in the try block differs.
                    JobRequest jobRequest = this.request;
                    if (jobRequest != null) {
                        ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(this.id);
                        }
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // The entry is split into key and value for the ProcessCallback.
                    try {
                        ((ProcessCallback) this.secondary).process(paymentEntry.key, paymentEntry.value);
                    } catch (Throwable th) {
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } finally {
                        Pair pair = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pair.first;
                        boolean errorFlag = (Boolean) pair.second;
                        Boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(this.id, currentTimeMillis, "exec", coerced, this.flag, expired, error);
                        if (jobRequest != null) {
                            jobRequest.execQueue.record(event);
                            // Removes one occurrence of the id added before the call.
                            jobRequest.pendingIds.remove(Integer.valueOf(this.id));
                        }
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(this.id, error, errorFlag);
                    }
                }
                // Returns Unit.INSTANCE after either path.
                return Unit.INSTANCE;
            }

            case 2: {
                // Kind 2 keeps the entry in secondary and the callback in primary, the reverse of
                // kind 1, and checks the entry for expiry.
                PaymentEntry paymentEntry2 = (PaymentEntry) this.secondary;
                if ((Object) paymentEntry2 instanceof Expirable) {
                    expirable = (Expirable) (Object) paymentEntry2;
                } else {
                    expirable = null;
                }
                if (expirable != null) {
                    expired = expirable.isExpired();
                } else {
                    expired = false;
                }
                if (expired && this.id != 110) {
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(5)) {
                            Object[] args = {this.name, paymentEntry2};
                            PaymentClient paymentClient = ByteList.client;
                            IllegalStateException error = new IllegalStateException("!dispatch: " + this.name + " ~ " + paymentEntry2, null);
                            ErrorUtils.attachStackTrace(error, paymentClient);
                            LogRecord2 record = delegate.beginError(error, "Cannot dispatch, disposed: %s ~ %s", args);
                            if (record != null) {
                                logger.endSpan(delegate.getTag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.getTag());
                            }
                        }
                    }
                } else {
                    JobRequest jobRequest = this.request;
                    if (jobRequest != null) {
                        ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(this.id);
                        }
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // Only the entry's value reaches the callback, with null as the first
                    // argument; the key is not passed.
                    try {
                        ((MultiPurposeCallback) this.primary).process(null, paymentEntry2.value);
                    } catch (Throwable th) {
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } finally {
                        Pair pair = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pair.first;
                        boolean errorFlag = (Boolean) pair.second;
                        Boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(this.id, currentTimeMillis, "exec", coerced, this.flag, expired, error);
                        if (jobRequest != null) {
                            jobRequest.execQueue.record(event);
                            jobRequest.pendingIds.remove(Integer.valueOf(this.id));
                        }
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        DispatchContext.rethrowSuppressed(this.id, error, errorFlag);
                    }
                }
                return Unit.INSTANCE;
            }

            default: {
                // Kind 3: the plain value is both the expiry target and the factory's input.
                Object value = this.primary;
                // A value that is not Expirable, including null, is treated as not expired.
                if (value instanceof Expirable) {
                    expirable = (Expirable) value;
                } else {
                    expirable = null;
                }
                if (expirable != null) {
                    expired = expirable.isExpired();
                } else {
                    expired = false;
                }
                if (expired && this.id != 110) {
                    DelegatingLogger logger = DispatchContext.getLogger();
                    if (logger != null) {
                        Logger2 delegate = logger.delegate;
                        if (delegate.isEnabled(5)) {
                            Object[] args = {this.name, value};
                            PaymentClient paymentClient = ByteList.client;
                            IllegalStateException error = new IllegalStateException("!dispatch: " + this.name + " ~ " + value, null);
                            ErrorUtils.attachStackTrace(error, paymentClient);
                            LogRecord2 record = delegate.beginError(error, "Cannot dispatch, disposed: %s ~ %s", args);
                            if (record != null) {
                                logger.endSpan(delegate.getTag(), 5, record);
                            } else if (record != null) {
                                logger.logObject(5, record, delegate.getTag());
                            }
                        }
                    }
                } else {
                    JobRequest jobRequest = this.request;
                    if (jobRequest != null) {
                        ConcurrentLinkedDeque pendingIds = jobRequest.pendingIds;
                        if (pendingIds != null) {
                            pendingIds.add(this.id);
                        }
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // The object that create returns is ignored; only success or failure matters
                    // for the event.
                    try {
                        ((Factory) this.secondary).create(value);
                    } catch (Throwable th) {
                        DispatchContext.setPendingError(new Pair(th, Boolean.FALSE));
                    } finally {
                        Pair pair = DispatchContext.takePendingError();
                        Throwable error = (Throwable) pair.first;
                        boolean errorFlag = (Boolean) pair.second;
                        Boolean coerced = DispatchContext.isCoerced();
                        ScheduledEvent event = new ScheduledEvent(this.id, currentTimeMillis, "exec", coerced, this.flag, expired, error);
                        if (jobRequest != null) {
                            jobRequest.execQueue.record(event);
                            jobRequest.pendingIds.remove(Integer.valueOf(this.id));
                        }
                        if (this.closeable != null) {
                            this.closeable.getOutbound().record(event);
                        }
                        // Any pending error is passed on only after the event is recorded, as in
                        // the other branches.
                        DispatchContext.rethrowSuppressed(this.id, error, errorFlag);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Builds kind 0: the callback goes in primary and the throwable in secondary; expiry is
     * checked on ByteList.instance, not on either argument.
     */
    public DispatchTask10(int id, JobRequest request, boolean flag, Closeable2 closeable, String name, MultiPurposeCallback multiPurposeCallback, Throwable throwable) {
        this.kind = 0;
        this.id = id;
        this.request = request;
        this.flag = flag;
        this.closeable = closeable;
        this.name = name;
        this.primary = multiPurposeCallback;
        this.secondary = throwable;
    }

    /**
     * Builds kind 1: the entry goes in primary and is checked for expiry, and the ProcessCallback
     * goes in secondary.
     */
    public DispatchTask10(PaymentEntry paymentEntry, int id, JobRequest request, boolean flag, Closeable2 closeable, String name, ProcessCallback processCallback) {
        this.kind = 1;
        this.primary = paymentEntry;
        this.id = id;
        this.request = request;
        this.flag = flag;
        this.closeable = closeable;
        this.name = name;
        this.secondary = processCallback;
    }

    /**
     * Builds kind 2: the entry goes in secondary and is checked for expiry, and the
     * MultiPurposeCallback goes in primary.
     */
    public DispatchTask10(PaymentEntry paymentEntry, int id, JobRequest request, boolean flag, Closeable2 closeable, String name, MultiPurposeCallback multiPurposeCallback) {
        this.kind = 2;
        this.secondary = paymentEntry;
        this.id = id;
        this.request = request;
        this.flag = flag;
        this.closeable = closeable;
        this.name = name;
        this.primary = multiPurposeCallback;
    }
}
