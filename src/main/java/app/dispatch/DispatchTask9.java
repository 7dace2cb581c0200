/*
 * Runs one dispatch identified by an integer code and records how it went. When the shared
 * ByteList instance reports itself expired, every code except 110 is refused, and the refusal is
 * only logged at level 5 with an exception built for the log. Otherwise the code is added to the
 * request's pending ids and the executor is asked to create a client with a ResourceTints
 * callback. Any throwable is parked in DispatchContext. A finally block then builds a
 * ScheduledEvent from the outcome, records it on the request and on the parent's outbound
 * statistics, and hands the error to DispatchContext.rethrowSuppressed. On a normal return the
 * result is LifecycleState.DONE.
 */
package app.dispatch;

import app.data.Expirable;
import app.log2.DelegatingLogger;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import app.collections.HandlerLookup;
import base.LifecycleState;
import util.pair.Pair;
import functions.Callable;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import logging.LogRecord2;
import logger.Logger2;
import payment.driver.SoftpayClientFactory;
import support.types.BaseTask;
import support.types.BooleanHolder;

public final class DispatchTask9 extends BaseTask implements Callable {

    /**
     * Dispatch code; it sits in the request's pendingIds while the run lasts and is carried in the
     * ScheduledEvent.
     */
    public final int code;
    public final JobRequest request;
    public final boolean notify;
    /**
     * Optional; when non-null, its outbound CallbackStatistics also receive the event.
     */
    public final Closeable2 parent;
    /**
     * Used only in the log message written when dispatch is refused.
     */
    public final String action;
    public final SoftpayClientFactory executor;
    public final Set listeners;
    public final String reason;
    public final HandlerLookup listener;
    public final MultiPurposeCallback printer;

    public DispatchTask9(int code,
                  JobRequest request,
                  boolean notify,
                  Closeable2 parent,
                  String action,
                  SoftpayClientFactory executor,
                  SoftpayPaymentActivity activity,
                  Set listeners,
                  String reason,
                  HandlerLookup listener,
                  MultiPurposeCallback printer) {
        this.code = code;
        this.request = request;
        this.notify = notify;
        this.parent = parent;
        this.action = action;
        this.executor = executor;
        this.listeners = listeners;
        this.reason = reason;
        this.listener = listener;
        this.printer = printer;
    }

    @Override
    public Object call() {
        Closeable2 closeable = parent;

        ByteList byteList = ByteList.instance;

        // A ByteList that is not Expirable is treated as live.
        boolean isExpired = byteList instanceof Expirable
                ? ((Expirable) byteList).isExpired()
                : false;

        int code = this.code;

        // code 110 is still dispatched after disposal
        if (isExpired && code != 110) {
            ThreadLocal depth = DispatchContext.currentHandler;
            DelegatingLogger logger = DispatchContext.getLogger();
            if (logger != null) {
                Logger2 error = logger.delegate;
                if (error.isEnabled(5)) {
                    String action = this.action;
                    // The exception is created only to be logged, never thrown; attachStackTrace
                    // adds an app-switch frame when the client's session has an override id.
                    String msg = "!dispatch: " + action + " ~ " + byteList;
                    PaymentClient client = ByteList.client;
                    Throwable ex = new IllegalStateException(msg, null);
                    ErrorUtils.attachStackTrace(ex, client);
                    LogRecord2 rec = error.beginError(ex, "Cannot dispatch, disposed: %s ~ %s", action, byteList);
                    if (rec != null) {
                        logger.endSpan(error.getTag(), 5, rec);
                    } else if (rec != null) {
                        logger.logObject(5, rec, error.getTag());
                    }
                }
            }
        } else {
            JobRequest request = this.request;

            // The request and its pendingIds deque may each be null; the code is added only when
            // both exist.
            if (request != null) {
                ConcurrentLinkedDeque pending = request.pendingIds;
                if (pending != null) {
                    pending.add(code);
                }
            }

            // Taken before createClient, so the event's start time covers the whole execution.
            long startMs = System.currentTimeMillis();

            try {
                BooleanHolder holder = new BooleanHolder();
                SoftpayClientFactory client = this.executor;
                Set listeners = this.listeners;
                client.createClient(
                        listeners,
                        new ResourceTints(holder, client, this.reason, listeners, this.listener, this.printer)
                );
            } catch (Throwable t) {
                ThreadLocal depth = DispatchContext.currentHandler;
                Boolean flag = Boolean.FALSE;
                // A thrown value is stored with a false cancel flag, so the finally block can read
                // it back from DispatchContext.
                DispatchContext.setPendingError(new Pair(t, flag));
            } finally {
                Pair pending = DispatchContext.takePendingError();
                Throwable pendingError = (Throwable) pending.first;
                boolean isCancel = (Boolean) pending.second;
                Boolean coerced = DispatchContext.isCoerced();
                boolean notify = this.notify;
                // Built in finally, so an event is produced whether createClient returned or
                // threw; isExpired can be true here only for code 110.
                ScheduledEvent event = new ScheduledEvent(code, startMs, "exec", coerced, notify, isExpired, pendingError);

                if (request != null) {
                    request.execQueue.record(event);
                    // Integer.valueOf makes this remove the boxed code as an element, mirroring
                    // the add before execution.
                    request.pendingIds.remove(Integer.valueOf(code));
                }

                if (closeable != null) {
                    CallbackStatistics ref = closeable.getOutbound();
                    ref.record(event);
                }

                // Runs after both recordings, so the event is kept whatever is then done with the
                // error.
                DispatchContext.rethrowSuppressed(code, pendingError, isCancel);
            }
        }

        return LifecycleState.DONE;
    }
}
