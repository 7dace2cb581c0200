/*
 * Keeps per-thread state in ThreadLocals and decides whether work runs inline or is handed to an
 * Android Handler. dispatchOrRun and isOnHandlerLooper compare a target handler with this thread's
 * current handler and looper. submitTask wraps a callable in a HandlerPostTask and runs it on the
 * calling thread when no handler accepts it. Errors pass through pendingError: setPendingError
 * stores a (throwable, flag) pair, takePendingError reads and clears it, and rethrowSuppressed
 * logs it and rethrows it unchecked. getLogger and isCoerced read from the primary payment client.
 */
package app.dispatch;

import android.os.Handler;
import android.os.Looper;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ClientOptions;
import app.receipt.layout.ChannelId;
import app.receipt.layout.Identifier;
import app.receipt.layout.MerchantId;
import app.receipt.layout.RouteSpec;
import app.settings.Settings;
import strings.ToStrings;
import executor.Executor2;

/**
 * Thread-local dispatch state: the current handler, the current submission key and a pending dispatch error.
 */
public final class DispatchContext {
    public static final ThreadLocal<Handler> currentHandler = new ThreadLocal<>();
    /**
     * Holds a packed long; getCurrentKey returns only its low 32 bits.
     */
    public static final ThreadLocal<Long> currentKey = new ThreadLocal<>();
    /**
     * Returned by takePendingError when nothing is pending: no throwable and a false flag.
     */
    public static final util.pair.Pair DEFAULT_CONTEXT = new util.pair.Pair(null, Boolean.FALSE);
    public static final ThreadLocal<util.pair.Pair> pendingError = new ThreadLocal<>();

    /**
     * Runs the task inline when the handler is the current handler and this thread is its looper thread, and
     * returns null. Otherwise returns the handler so that the caller can post the task to it.
     */
    public static Handler dispatchOrRun(Handler handler,
                                        Integer key,
                                        JobRequest request,
                                        jb.a_2 callable) {
        // Runs inline only when the handler is this thread's current handler and the thread is on
        // that handler's looper, or the WorkerThread reports itself active. Every other case
        // returns the handler so the caller can post the task.
        if (kb.c_2.a(handler, getCurrentHandler()) && isOnHandlerLooper(handler)) {
            WorkerThread workerThred = (handler instanceof WorkerThread)
                    ? (WorkerThread) handler
                    : null;
            // Unboxes key, so a null key throws NullPointerException on this inline path.
            int intValue = key;
            // A non-verbose WorkerThread runs the callable directly with no named section; verbose
            // workers and plain handlers take the named-section path below.
            if (workerThred != null && !workerThred.isVerbose()) {
                callable.c();
                return null;
            }

            // Run inline inside a named section.
            String detail = (request == null)
                    ? String.valueOf(intValue)
                    : (intValue + "-" + request.requestInfo);
            // The section detail is the key alone, or the key, a dash and the request info when a
            // request is given; the prefix falls back to "tillpoint-thread" when there is no
            // WorkerThread name.
            String threadName = (workerThred != null) ? workerThred.getName() : null;
            String prefix = (threadName != null) ? threadName : "tillpoint-thread";
            String acquired = Executor2.acquire(detail, prefix, false);
            // The acquired section is released even when the callable throws.
            try {
                callable.c();
            } finally {
                Executor2.release(acquired);
            }
            return null;
        }
        return handler;
    }

    public static final void rethrowSuppressed(int key, Throwable original, boolean suppressed) {
        // A null throwable returns quietly, so callers can pass whatever takePendingError
        // returned.
        if (original != null) {
            DelegatingLogger logger = getLogger();
            if (logger != null) {
                Logger2 logger2 = logger.delegate;
                // Logs at level 5 only for errors flagged as suppressed and only when a logger is
                // available.
                if (suppressed && logger2.isEnabled(5)) {
                    LogRecord2 record = logger2.createRecord("Raising suppressed dispatch exception: %s -> %s", key, original);
                    if (record == null) {
                        if (record != null) {
                            logger.logObject(5, record, logger2.getTag());
                        }
                    } else {
                        logger.endSpan(logger2.getTag(), 5, record);
                    }
                }
            }
            // sneakyThrow throws the original throwable unchanged, checked ones included, so the
            // outer throw is never reached.
            throw DispatchContext.<RuntimeException>sneakyThrow(original);
        }
    }

    public static void submitTask(Handler handler,
                                  int key,
                                  JobRequest request,
                                  int delayMillis,
                                  functions.Callable callable,
                                  int flags) {
        int requestFlags;
        // Flag value 2 drops the request and flag value 4 zeroes the delay. For example, flags 6
        // clears both and flags 0 keeps both.
        JobRequest mappedRequest = (flags & 2) != 0 ? null : request;
        requestFlags = (flags & 4) != 0 ? 0 : delayMillis;

        Closeable2 thread = (handler instanceof Closeable2)
                ? (Closeable2) handler
                : null;
        // The closed state and the current time are captured at submission and carried inside the
        // task.
        boolean closed = (thread != null) && thread.isClosed();
        long srcThreadId = System.currentTimeMillis();
        HandlerPostTask task = new HandlerPostTask(handler,
                mappedRequest,
                thread,
                key,
                srcThreadId,
                closed,
                requestFlags,
                callable);

        // If the handler is null or Executor2.submit returns null, the task runs on this thread
        // instead, and any exception it throws is swallowed.
        if (handler != null && Executor2.submit(handler, 0L, null, null, task, 9) != null) {
            return;
        }
        try {
            task.call();
        } catch (Exception ignore) {
        }
    }

    public static final void setPendingError(util.pair.Pair value) {
        // A pair whose throwable is null clears the slot instead of being stored, so
        // takePendingError then yields DEFAULT_CONTEXT.
        if (value.first == null) {
            pendingError.remove();
        } else {
            pendingError.set(value);
        }
    }

    /**
     * Stores the submission key in the low and the second value in the high 32 bits.
     */
    public static final void setCurrentKey(Integer key, Integer high) {
        // Both values must be non-null; otherwise the previously stored key stays in place.
        if (key != null && high != null) {
            // Key 5 with high 2 gives 0x0000000200000005. A negative key is sign-extended before
            // the OR, which fills the high word with ones.
            long combined = (((long) high.intValue()) << 32) | key.intValue();
            DispatchContext.currentKey.set(combined);
        }
    }

    public static boolean isOnHandlerLooper(Handler handler) {
        // A WorkerThread answers through its own isActive flag instead of a looper comparison.
        WorkerThread destThread = (handler instanceof WorkerThread) ? (WorkerThread) handler : null;
        if (destThread != null) {
            return destThread.isActive();
        }
        return kb.c_2.a(handler != null ? handler.getLooper() : null, Looper.myLooper());
    }

    public static final boolean isOnHandlerThread(Handler handler) {
        return isOnHandlerLooper(handler);
    }

    /**
     * Returns whether the primary client's session reports the flag as set.
     */
    public static final boolean isCoerced() {
        // A missing client or session yields false.
        PaymentClient context = ByteList.primary;
        if (context != null) {
            ClientManager session = context.getSession();
            if (session != null) {
                return kb.c_2.a(session.resolver.getValue(), Boolean.TRUE);
            }
        }
        return false;
    }

    /**
     * Takes the pending dispatch error and coercion flag, defaulting to (null, false) if unset.
     */
    public static util.pair.Pair takePendingError() {
        ThreadLocal<util.pair.Pair> threadLocal = pendingError;
        util.pair.Pair current = threadLocal.get();
        // Reading also clears the slot, so a second call on the same thread returns
        // DEFAULT_CONTEXT unless a new error was set in between.
        util.pair.Pair result = (current != null) ? current : DEFAULT_CONTEXT;
        threadLocal.remove();
        return result;
    }

    public static Integer getCurrentKey() {
        Long v = (Long) currentKey.get();
        // The cast keeps only the low 32 bits written by setCurrentKey; returns null when no key
        // was set on this thread.
        return v != null ? (int) v.longValue() : null;
    }

    public static Handler getCurrentHandler() {
        return (Handler) currentHandler.get();
    }

    /**
     * Logger of the primary client context, or null when it is not usable here.
     */
    public static DelegatingLogger getLogger() {
        DelegatingLogger dl;
        PaymentClient cc = ByteList.primary;
        if (cc != null) {
            dl = cc.getLogger();
        } else {
            dl = null;
        }
        // A logger enabled at level 3 is returned at once, without the route check below.
        if (dl != null && dl.delegate.isEnabled(3)) return dl;

        // Otherwise the logger is kept only for a merchant or channel route.
        PaymentClient ctx = ByteList.primary;
        Identifier merchant = null;
        if (ctx != null) {
            ClientOptions opts = ctx.config;
            if (opts != null) {
                RouteSpec rs = opts.config;
                Identifier mid = (rs != null) ? rs.identifier : null;
                if (mid != null) {
                    Settings settings = DispatchDefaults.SETTINGS;
                }
                // Any other identifier type, or a missing client, options or route, leaves
                // merchant null, and the method then returns null.
                merchant = (mid instanceof MerchantId
                        || mid instanceof ChannelId)
                        ? mid : null;
            }
        }
        return (merchant != null) ? dl : null;
    }

    @Override
    public final String toString() {
        util.pair.Pair pair = pendingError.get();
        Throwable th = (pair != null) ? (Throwable) pair.first : null;
        // The flag passed to formatSigned is true only while a pending error is set.
        return ToStrings.formatSigned(this, new Object[]{getCurrentHandler(), getCurrentKey(), th}, th != null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape from a method that declares
        // none.
        throw (T) thrown;
    }
}
