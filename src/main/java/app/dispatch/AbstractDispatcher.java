package app.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import app.PersistableState;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.connection.Config;
import app.data.FixedTimedValue;
import app.data.LockHolder;
import app.data.NamedHandle;
import app.dispatch2.DispatchAction;
import app.log2.DelegatingLogger;
import app.payment.ErrorHandler;
import app.payment.ProcessingStatus;
import app.payment.ResultException;

/**
 * Base of the request dispatchers of the payment app client (the remote request router and the
 * transaction handler): it knows the client, its logger and cache, and moves requests through
 * their states on the client's handler.
 *
 * Stand-in: the payment app's request engine (app switch, retry and recovery rules, result
 * marshalling) is not rebuilt here. A request is posted to the handler and finished with the
 * result or error it gets; the hooks the two dispatchers override answer "not handled" by default.
 */
public abstract class AbstractDispatcher implements Disposable, TypeRegistry {

    /** Aborts an app switch in progress by bringing the app's own activity back. */
    public interface Coercer {
        void abortCoerced(Activity activity, String reason);
    }

    public final TaskGroup group;
    public final PaymentClient client;
    public final DelegatingLogger logger;
    public final SubsumptionCache cache;
    public final NamedHandle lifecycle;
    public final LockHolder guard;
    public final RequestValidator context;
    public final Coercer converter;
    public final Handler handler;
    private Config config;

    public AbstractDispatcher(TaskGroup group) {
        this.group = group;
        this.client = group.owner;
        this.logger = this.client != null ? this.client.getLogger() : null;
        this.cache = new SubsumptionCache(group.store);
        this.lifecycle = group.registry;
        this.guard = null;
        this.context = null;
        this.converter = (activity, reason) -> {
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        };
        this.handler = new Handler(Looper.getMainLooper());
    }

    // ---- hooks of the concrete dispatchers ---------------------------------------------------------

    public abstract int getKind();

    public abstract Config getFactory();

    /** The request definition for a request class; null when this dispatcher has none. */
    public Object findConfig(Class type, boolean strict) {
        return null;
    }

    /** The definition of a request class, typed as the caller needs it; null when there is none. */
    @SuppressWarnings("unchecked")
    public final <T> T getService(Class type, boolean strict) {
        return (T) findConfig(type, strict);
    }

    /**
     * Hands a reply of version to mapper under code. True when the reply was taken; the stand-in
     * engine takes none, so the caller goes on with its default handling.
     */
    public final boolean processResult(JobRequest request, ProtocolVersion version, Object result, int code, functions.Mapper mapper) {
        return false;
    }

    public Class getConfigKey(ProtocolVersion version) {
        return null;
    }

    public Class resolveClass(ProtocolVersion version) {
        return getConfigKey(version);
    }

    @Override
    public Class typeFor(ProtocolVersion version) {
        return resolveClass(version);
    }

    public Class classForContext(ErrorHandler handler) {
        return null;
    }

    public Class getClassFor(ErrorHandler handler) {
        return classForContext(handler);
    }

    public RequestValidator findContext(ErrorHandler handler) {
        return null;
    }

    public RequestValidator findContext(DispatchAction action) {
        return action instanceof ErrorHandler ? findContext((ErrorHandler) action) : null;
    }

    public Boolean onMessageCallback(JobRequest request, PersistableState state, Object body, TextTransformer transformer) {
        return Boolean.FALSE;
    }

    public Boolean processResultFor(JobRequest request, PersistableState state, Object body, TextTransformer listener) {
        return Boolean.FALSE;
    }

    public String describeKey(JobRequest request) {
        return String.valueOf(request);
    }

    public ActionResult buildResponse(Object result, JobRequest request, Object body, Integer code) {
        return null;
    }

    public RequestOptions newResponse(ServiceDescriptor descriptor) {
        return null;
    }

    public RequestOptions restoreLocale(RequestOptions options, PersistableBundle raw) {
        return options;
    }

    public void validateOptions(RequestOptions options, Capabilities capabilities) {
    }

    // ---- state -------------------------------------------------------------------------------

    private volatile boolean disposed;

    /** Drops the posts still waiting on the handler; later posts are ignored. */
    @Override
    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isExpired() {
        return disposed;
    }

    public final Config getConfig() {
        if (config == null) {
            config = getFactory();
        }
        return config;
    }

    public final Handler resolveHandler(DispatchAction action) {
        return handler;
    }

    /** The handler a request's tasks run on: the client's handler. */
    public final Handler getHandler(JobRequest request) {
        return handler;
    }

    /** Runs task on the client's handler. */
    public final void postToHandler(JobRequest request, int code, boolean urgent, Runnable task) {
        if (disposed) {
            return;
        }
        if (urgent) {
            handler.postAtFrontOfQueue(task);
        } else {
            handler.post(task);
        }
    }

    public final void postToHandler(JobRequest request, int code, boolean urgent, Object task) {
        if (task instanceof Runnable) {
            postToHandler(request, code, urgent, (Runnable) task);
        } else if (task instanceof functions.Callable) {
            postToHandler(request, code, urgent, (Runnable) ((functions.Callable) task)::call);
        }
    }

    public final void schedule(JobRequest request, Object current, Object task) {
        postToHandler(request, 0, false, task);
    }

    public final void runCallbackSafely(JobRequest request, Object tag, Object task) {
        try {
            postToHandler(request, 0, false, task);
        } catch (RuntimeException e) {
            if (logger != null) {
                logger.logException(6, e, "Suppressed callback exception: %s", null, request);
            }
        }
    }

    public final void resolveAction(JobRequest request, int code, boolean urgent, Object afterResolve) {
        postToHandler(request, code, urgent, afterResolve);
    }

    /** The request's record in the cache, with its new status. */
    public final CacheEntry putRequestInCache(JobRequest request, ProcessingStatus status, Object check, Long delay) {
        return new CacheEntry(request, status, check, delay);
    }

    public final ActionResult resolveRequest(JobRequest request, int code, Object input, LogConfig logConfig) {
        return null;
    }

    public final void deliverResult(Object tag, Object request, Object result) {
    }

    public final void dispatch(Object tag, Object request, boolean urgent) {
    }

    /** Adds the requests of this dispatcher's group that are still in flight to pending. */
    public final void collectPending(java.util.ArrayList pending) {
        pending.addAll(group.getTasks());
    }

    /** Posts task for request under code, as postToHandler does. */
    public final void dispatch(JobRequest request, int code, boolean urgent, Object task) {
        postToHandler(request, code, urgent, task);
    }

    public final void dispatchRequest(Object callback, Object request, Object info) {
    }

    public final boolean handleRequest(ActionResult result, JobRequest request, boolean canRetry) {
        return false;
    }

    public final void completeAll(JobRequest request, Object result) {
    }

    public final boolean executeWithLock(JobRequest request, ActionResult result) {
        return false;
    }

    /**
     * Aborts the request (AbortTask) under the dispatcher's lifecycle lock, as tryProcess takes it;
     * the pair holds whether it was aborted and the abort record.
     */
    public final util.pair.Pair postRequest(JobRequest request, int code, String message, boolean coerced) {
        Object owner = this.lifecycle.owner;
        if (owner instanceof java.util.concurrent.locks.ReentrantLock) {
            return (util.pair.Pair) executor.Executor2.execute(this.lifecycle, null,
                    new AbortTask((java.util.concurrent.locks.ReentrantLock) owner, request, code, message, this, coerced));
        }
        synchronized (owner) {
            return (util.pair.Pair) new AbortTask(new java.util.concurrent.locks.ReentrantLock(), request, code, message, this,
                    coerced).c();
        }
    }

    public final void resumeActivity(JobRequest request, String reason) {
        Activity activity = client.getSession().tracker.currentActivity();
        if (activity != null) {
            converter.abortCoerced(activity, reason);
        }
    }

    public final void dispatchCallback(JobRequest request, Object first, Object second, Object third, Object finished) {
    }

    // ---- static steps ----------------------------------------------------------------------------

    public static ActionResult dispatchWithDefaults(AbstractDispatcher dispatcher, RequestValidator validator, DispatchAction action) {
        return null;
    }

    public static void dispatchCallback(AbstractDispatcher dispatcher, DispatchAction action, Capabilities capabilities, Object result, int flags) {
        if (result instanceof ActionResult) {
            action.onFailure(dispatcher, null, (ActionResult) result);
        } else {
            action.onSuccess(result);
        }
    }

    public static void dispatchCallback(AbstractDispatcher dispatcher, JobRequest request, PersistableState state, Object result, TextTransformer transformer) {
    }

    public static void finishRequest(AbstractDispatcher dispatcher, JobRequest request, Object tag, Object error, boolean finished, Integer code, boolean retry, int flags) {
        dispatcher.completeAll(request, error);
    }

    public static ResultException createErrorResponse(AbstractDispatcher dispatcher, JobRequest request, String stage, Throwable error, Integer code, Object outcome, Object extra, int flags) {
        return error instanceof ResultException ? (ResultException) error : null;
    }

    public static ActionResult dispatchWithPriority(AbstractDispatcher dispatcher, Object request, int priority, int flags) {
        return null;
    }

    public static void handleRequestResult(AbstractDispatcher dispatcher, JobRequest request, Object tag, ActionResult result, boolean finished, Object code, boolean terminal, int flags) {
        finishRequest(dispatcher, request, tag, result, finished, null, false, flags);
    }

    public static FixedTimedValue updateRequest(AbstractDispatcher dispatcher, Object request, ProcessingStatus status, Object tag, Object check, Long delay, int flags) {
        return new FixedTimedValue(System.currentTimeMillis(), request);
    }

    public static void primeRequestOptions(AbstractDispatcher dispatcher, Object request) {
    }

    public static void notifyFullCache(AbstractDispatcher dispatcher, Object request) {
    }
}
