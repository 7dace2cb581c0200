/*
 * Runs a dispatch step under a shared ReentrantLock, selected by mode. Mode 0 registers the
 * request in the cache's pending map, or returns a refusal result once 16 or more are pending. Any
 * other mode checks priority, prepares the request and hands it to the connector, marking it
 * PROCESSING if accepted and NOT_PROCESSED if refused. Both paths wait up to a second for the
 * lock, then block without limit, and unlock in a finally block.
 */
package app.dispatch;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class LockedTask extends kb.d_2
        implements jb.a_2
{

    public final JobRequest request;
    public final AbstractDispatcher cache;
    public final ReentrantLock lock;
    public final int mode;

    public LockedTask(ReentrantLock lock, AbstractDispatcher cache, JobRequest request, int mode) {
        this.mode = mode;
        this.lock = lock;
        this.cache = cache;
        this.request = request;
    }

    @Override
    public final Object c() {
        // Mode 0 yields an ActionResult or null; every other mode yields the Boolean from
        // findOrLockInstance.
        switch (mode) {
            case 0:
                return (ActionResult) tryAddPending(cache, request, lock);
            default: return findOrLockInstance(cache, request, lock);
        }
    }

    private static boolean findOrLockInstance(AbstractDispatcher cache, JobRequest request, ReentrantLock lock) {
        boolean canProceed = false;
        System.currentTimeMillis();
        boolean locked = false;
        try {
            // allow up to 1s before blocking on the lock
            locked = lock.tryLock(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException $) {
        }
        // If the timed wait fails or is interrupted, the call blocks on lock() unconditionally;
        // the interrupt is ignored and the lock is still taken.
        if (!locked) {
            lock.lock();
        }
        try {
            JobRequest r = request;
            // A non-null failure is dispatched with code 110 as a RequestAction that carries it,
            // and the method returns false without touching the connector.
            ActionResult failure = AbstractDispatcher.dispatchWithPriority(cache, r, 0, 14);
            if (failure != null) {
                cache.dispatch(r, 110, true, new RequestAction(cache, r, failure, 0));
            } else {
                // Only requests with neither an attachment nor a result code are prepared and
                // registered. One that expires during prepare returns false unregistered and
                // unqueued.
                if (!r.hasAttachment() && r.resultCode == null) {
                    AbstractDispatcher.primeRequestOptions(cache, r);
                    if (r.isExpired()) {
                        return canProceed;
                    }
                    AbstractDispatcher.notifyFullCache(cache, r);
                }
                app.connection.Config config = cache.getConfig();
                DispatchCallback listener = new DispatchCallback(cache, r);
                AtomicBoolean once = new AtomicBoolean();
                app.connection.ReplyCallback callback = new app.connection.ReplyCallback(once, listener);
                app.connection.ClientConnector connector = config.connector;
                app.connection.ConnectionHandler queued = new app.connection.ConnectionHandler(callback, r, config, 0);
                // Accepted requests become PROCESSING and return true. Refused ones become
                // NOT_PROCESSED, and those without an attachment are dispatched again.
                if (connector.connect(1, queued)) {
                    // The status callback is built only when the request can report; otherwise
                    // null is passed to updateRequest.
                    DispatchCallback state = r.canReport(false)
                        ? new DispatchCallback(r, cache)
                        : null;
                    // startDate is taken from the time of the PROCESSING record that updateRequest
                    // returns.
                    Date f1 = new Date(AbstractDispatcher.updateRequest(cache, r,
                            app.payment.ProcessingStatus.PROCESSING, null,
                            state, null, 20).time);
                    r.startDate = f1;
                    app.log2.DelegatingLogger handler = cache.logger;
                    // The processing line is written only when the delegate accepts level 4.
                    if ((handler != null) && handler.delegate.isLoggable(4)) {
                        Object[] args = {r};
                        logging.LogRecord2 record = handler.delegate.format("Request processing: %s", args);
                        if (record != null) {
                            handler.write(handler.delegate.getTag(), 4, record);
                        } else if (record != null) {
                            handler.emitFallback(4, record, handler.delegate.getTag());
                        }
                    }
                    canProceed = true;
                } else {
                    // For a refused request, startDate comes from the NOT_PROCESSED cache record.
                    Date f2 = new Date(cache.putRequestInCache(r, app.payment.ProcessingStatus.NOT_PROCESSED, null, null).time);
                    r.startDate = f2;
                    if (!r.hasAttachment()) {
                        cache.dispatch(r, 350, false, new RequestAction(cache, r, 0));
                    }
                }
            }
            return canProceed;
        } finally {
            // The finally block also covers the early return for an expired request, so the lock
            // is released on every path.
            lock.unlock();
            System.currentTimeMillis();
        }
    }

    private static ActionResult tryAddPending(AbstractDispatcher cache, JobRequest request, ReentrantLock lock) {
        System.currentTimeMillis();
        boolean locked = false;
        try {
            // allow up to 1s before blocking on the lock
            locked = lock.tryLock(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException $) {
        }
        if (!locked) {
            lock.lock();
        }
        try {
            // The pending map is insertion-ordered and keyed by requestId; a repeated requestId
            // replaces its entry and keeps the original position.
            LinkedHashMap container = (LinkedHashMap) cache.cache.matrix.entries;
            JobRequest r = request;
            int size = container.size();
            int limit;
            // limit serves both as the log level and as the refusal flag. Example: 20 pending
            // gives 6, so the request is refused and logged at 6; 0 or 1 pending gives
            // Integer.MIN_VALUE.
            if (size >= 16) {
                limit = 6;
            } else if (size >= t.a_2.p(3, 2, 10)) {
                limit = 5;
            } else if (size > 1) {
                limit = 4;
            } else {
                cache.logger.getLevel();
                limit = Integer.MIN_VALUE;
            }
            ActionResult result;
            // Only the level-6 case refuses, and then the request is not added to the map.
            if (limit == 6) {
                result = new ActionResult(
                        null, null, 250, Integer.valueOf(330),
                        200, app.payment.Location.LOCAL,
                        "too many pending requests", null, 3343
                );
            } else {
                container.put(r.requestId, r);
                result = null;
            }
            app.log2.DelegatingLogger handler = cache.logger;
            if ((handler != null)
                && handler.delegate.isLoggable(limit))
            {
                // size is the count read before this request was inserted.
                Object[] args = {size, r, container};
                logging.LogRecord2 record = handler.delegate.format("%d pending requests: %s -> %s", args);
                if (record != null) {
                    handler.write(handler.delegate.getTag(), limit, record);
                } else if (record != null) {
                    handler.emitFallback(limit, record, handler.delegate.getTag());
                }
            }
            return result;
        } finally {
            lock.unlock();
            System.currentTimeMillis();
        }
    }

}
