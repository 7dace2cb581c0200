package app.dispatch;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs one cache step under the cache lock. Mode 0 adds the request to the pending map, and any
 * other mode validates and queues it.
 */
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
        if (!locked) {
            lock.lock();
        }
        try {
            JobRequest r = request;
            // A validation failure dispatches a failure action and returns false without queueing.
            ActionResult failure = AbstractDispatcher.validate(cache, r, 0, 14);
            if (failure != null) {
                cache.dispatch(r, 110, true, new RequestAction(cache, r, failure, 0));
            } else {
                // Only uncanceled requests with no worker are prepared and registered. One that
                // expires during prepare returns false unregistered and unqueued.
                if (!r.isCanceled() && r.worker == null) {
                    AbstractDispatcher.prepare(cache, r);
                    if (r.isExpired()) {
                        return canProceed;
                    }
                    AbstractDispatcher.register(cache, r);
                }
                execution.TaskExecutor executor = cache.getExecutor();
                ProgressListener listener = new ProgressListener(cache, r);
                AtomicBoolean once = new AtomicBoolean();
                execution.OnceCallback callback = new execution.OnceCallback(once, listener);
                execution.TaskQueue queue = executor.queue;
                execution.QueuedTask queued = new execution.QueuedTask(callback, r, executor, 0);
                // Accepted requests become PROCESSING and return true. Refused ones become
                // NOT_PROCESSED, and uncanceled ones are dispatched again.
                if (queue.offer(1, queued)) {
                    ProgressListener state = r.isTracked(false)
                        ? new ProgressListener(r, cache)
                        : null;
                    Date f1 = new Date(AbstractDispatcher.updateStatus(cache, r,
                            app.payment.ProcessingStatus.PROCESSING, null,
                            state, null, 20).timestamp);
                    r.statusDate = f1;
                    logger.Logger2 handler = cache.logger;
                    if ((handler != null) && handler.config.isLoggable(4)) {
                        Object[] args = {r};
                        logging.LogRecord2 record = handler.config.format("Request processing: %s", args);
                        if (record != null) {
                            handler.write(handler.config.getTag(), 4, record);
                        } else if (record != null) {
                            handler.emit(4, record, handler.config.getTag());
                        }
                    }
                    canProceed = true;
                } else {
                    Date f2 = new Date(cache.setStatus(r, app.payment.ProcessingStatus.NOT_PROCESSED, null, null).timestamp);
                    r.statusDate = f2;
                    if (!r.isCanceled()) {
                        cache.dispatch(r, 350, false, new RequestAction(cache, r, 0));
                    }
                }
            }
            return canProceed;
        } finally {
            // Unlocks on every path, including the early return after expiry.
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
            // Pending entries are keyed by requestId. A duplicate id replaces the earlier request
            // but keeps its first insertion position.
            LinkedHashMap container = (LinkedHashMap) cache.queue.pending.entries;
            JobRequest r = request;
            int size = container.size();
            int limit;
            // Size is measured before insertion. At 16 or more pending, the request is refused:
            // with 16 pending the next is rejected, with 15 it is added.
            if (size >= 16) {
                limit = 6;
            } else if (size >= t.a_2.p(3, 2, 10)) {
                limit = 5;
            } else if (size > 1) {
                limit = 4;
            } else {
                cache.environment.getLogger().config.getPolicy().getDefaults().getLevel();
                limit = Integer.MIN_VALUE;
            }
            ActionResult result;
            // Only limit 6 rejects. Lower limits still add the request and only pick the log
            // level.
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
            logger.Logger2 handler = cache.environment.getLogger();
            if ((handler != null)
                && handler.config.isLoggable(limit))
            {
                Object[] args = {size, r, container};
                logging.LogRecord2 record = handler.config.format("%d pending requests: %s -> %s", args);
                if (record != null) {
                    handler.write(handler.config.getTag(), limit, record);
                } else if (record != null) {
                    handler.emit(limit, record, handler.config.getTag());
                }
            }
            return result;
        } finally {
            lock.unlock();
            System.currentTimeMillis();
        }
    }

}
