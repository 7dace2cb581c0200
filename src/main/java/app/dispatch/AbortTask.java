/*
 * Builds an abort result for one job request and, while holding the given lock, logs the abort and
 * decides from the request's processing state whether the dispatcher should complete the request
 * with that result. The lock is tried for one second and then taken without a time limit. It is
 * released in the finally block, so the state read and the dispatcher call both run under it. The
 * caller gets a pair: either a success flag or a value prepared by the dispatcher's config,
 * together with the abort result.
 */
package app.dispatch;

import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ErrorResponder;
import app.payment.ProcessingStatus;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class AbortTask extends kb.d_2 implements jb.a_2 {
    /**
     * Guards the state read and the dispatcher call in c(); acquired once per call and released in
     * its finally block.
     */
    public final ReentrantLock lock;
    public final JobRequest request;
    /**
     * Passed into the abort result as a boxed Integer.
     */
    public final int attempt;
    public final String tag;
    public final AbstractDispatcher dispatcher;
    /**
     * Chooses the log wording: true logs "coerced for", false logs "requested by".
     */
    public final boolean coerced;

    public AbortTask(ReentrantLock lock, JobRequest request, int attempt, String tag, AbstractDispatcher dispatcher, boolean coerced) {
        this.lock = lock;
        this.request = request;
        this.attempt = attempt;
        this.tag = tag;
        this.dispatcher = dispatcher;
        this.coerced = coerced;
    }

    @Override
    public final Object c() {
        ReentrantLock reentrantLock = this.lock;
        System.currentTimeMillis();
        boolean z = false;
        boolean locked = false;
        try {
            // An interrupt is swallowed and leaves locked false, so the plain lock() below still
            // acquires the lock.
            locked = reentrantLock.tryLock(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        if (!locked) {
            // Waits without a time limit, so the body never runs unlocked and the single unlock in
            // finally always matches this acquire.
            reentrantLock.lock();
        }
        try {
            app.ServiceDescriptor requestInfo = this.request.requestInfo;
            // Abort result with code 800 that carries the request info, attempt and tag; the
            // remaining arguments are null or zero.
            ActionResult result = new ActionResult(null,
                    requestInfo,
                    800,
                    Integer.valueOf(this.attempt),
                    0,
                    null,
                    this.tag,
                    null,
                    3533);
            DelegatingLogger dl = this.dispatcher.logger;
            // Logs at level 4 only, and only when a logger exists; "submitted " is inserted when
            // the request has a pending range.
            if (dl != null && dl.delegate.isEnabled(4)) {
                Logger2 l2 = dl.delegate;
                String coerced = this.coerced
                        ? "coerced for"
                        : "requested by";
                JobRequest request = this.request;
                String submitted = request.pendingRange != null
                        ? "submitted "
                        : "";
                Object[] args = new Object[]{coerced, submitted, request,
                        result.getSubCode(), result.message
                };
                LogRecord2 message = l2.createRecord("Abort %s client for %srequest: %s -> (%d, %s)", args);
                if (message != null) {
                    dl.endSpan(l2.getTag(), 4, message);
                } else if (message != null) {
                    dl.logObject(4, message, l2.getTag());
                }
            }

            ProcessingStatus status = this.request.state;
            // Maps the state ordinal through CStatusMapping. Mapped value 1 always completes.
            // Value 3 completes only when the channel owner is not an ErrorResponder and the
            // channel config is enabled. Any other value completes nothing.
            switch (CStatusMapping.statusMap[status.ordinal()]) {
                case 1:
                    z = true;
                    break;
                case 3: {
                    RequestValidator requestValidator = this.request.channel;
                    if (!(requestValidator.owner instanceof ErrorResponder) && requestValidator.config.enabled) {
                        z = true;
                        break;
                    }
                    // A case 3 request that is not completed returns the config's prepared value
                    // as the pair's first element instead of a boolean.
                    return new util.pair.Pair(this.dispatcher.getConfig().prepare(this.request, result), result);
                }
                default:
                    break;
            }

            // When z is false, the result is false and the dispatcher is not called.
            boolean success = z ? this.dispatcher.executeWithLock(this.request, result) : z;
            return new util.pair.Pair(success, result);
        } finally {
            // Runs even when logging or the dispatcher throws.
            reentrantLock.unlock();
            System.currentTimeMillis();
        }
    }
}
