/*
 * Callback run when a request is obtained. It stores the elapsed time on the request and logs it
 * with a severity that depends on whether a connection already existed. Under the lifecycle
 * owner's lock, either a ReentrantLock or a monitor, it runs a task and then dispatches an
 * ObtainedAction when the result is non-null or a StatusAction with the error status otherwise.
 */
package app.dispatch;

import java.util.concurrent.locks.ReentrantLock;

public final class RequestObtainedHandler extends kb.d_2
        implements callbacks.Envelope {
    public final AbstractDispatcher cache;
    public final app.payment.SuccessHandler errorStatus;
    public final app.dispatch2.DispatchAction handler;
    public final long startMillis;
    public final boolean wasConnected;

    public RequestObtainedHandler(long startMillis, boolean wasConnected,
            AbstractDispatcher cache, app.payment.SuccessHandler errorStatus, app.dispatch2.DispatchAction handler) {
        this.startMillis = startMillis;
        this.wasConnected = wasConnected;
        this.cache = cache;
        this.errorStatus = errorStatus;
        this.handler = handler;
    }

    @Override
    public final Object handle(Object first, Object second, Object third) {
        return b(first, second, third);
    }

    @Override
    public final Object b(Object requestObject, Object result, Object messageObject) {
        JobRequest request = (JobRequest) requestObject;
        Capabilities message = (Capabilities) messageObject;

        if (request != null) {
            long travelTime = System.currentTimeMillis() - startMillis;
            request.obtainTime = travelTime;
            // Example: 1600ms when already connected exceeds 1500, so severity is 5; the same
            // 1600ms when not connected stays under 5000, so severity is 3.
            int threshold = (wasConnected)
                ? 1500 : 5000;
            app.log2.DelegatingLogger logger = cache.logger;
            int severity = (travelTime >= threshold)
                ? 5 : 3;
            final boolean wasConnected1 = wasConnected;
            if ((logger != null) && logger.delegate.isLoggable(severity)) {
                Object[] args = new Object[]{travelTime, ((wasConnected1 ? "already" : "not")), request};
                logging.LogRecord2 record = logger.delegate.format("Request obtained after ~%dms when %s connected: %s", args);
                if (record != null) {
                    logger.write(logger.delegate.getTag(), severity, record);
                } else if (record != null) {
                    logger.emitFallback(severity, record, logger.delegate.getTag());
                }
            }

            // A ReentrantLock owner runs LockedTask in mode 0 (pending registration) through the
            // executor; any other owner object is used as a monitor around a RequestAction in mode
            // 1.
            app.data.NamedHandle s = cache.lifecycle;
            Object lockObject = s.owner;
            ReentrantLock lock;
            if (lockObject instanceof ReentrantLock) {
                lock = (ReentrantLock) lockObject;
            } else {
                lock = null;
            }
            if (lock != null) {
                result = executor.Executor2.execute(s, null, new LockedTask(lock, cache, request, 0));
            } else {
                synchronized (lockObject) {
                    result = executor.Executor2.execute(s, null, new RequestAction(cache, request, 1));
                }
            }
        }
        app.payment.SuccessHandler status = errorStatus;
        // With a null request, no task runs and result is the incoming argument unchanged.
        if (result != null) {
            cache.dispatch(request, 110, false, new ObtainedAction(cache, handler, message, result));
        } else {
            cache.dispatch(request, 10, false, new StatusAction(2, cache, request, status));
        }
        return kotlin.Unit.INSTANCE;
    }

}
