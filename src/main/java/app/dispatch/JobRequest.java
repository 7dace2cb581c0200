/*
 * A dispatched payment job, built from request options and a validator. It holds the owner
 * descriptor, three named callback statistics (wait, exec and resp), a deque of codes for
 * callbacks in flight, and its lifecycle state. The request counts as expired once finishTime is
 * set, which dispose does. Dispose also drops the manager, options, capabilities and handler and
 * detaches any JobRequest2 delegate. While a delegate is attached, wrapResult and getRange consult
 * it first, and describe and resolveInternal render the request for logs and output sinks.
 */
package app.dispatch;

import android.content.ComponentName;
import android.os.Handler;
import android.os.PersistableBundle;

import app.Interval;
import app.ServiceDescriptor;
import app.data.NamedHandle;
import app.data.ServerTimestamp;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log2.DelegatingLogger;
import app.log2.LogContext;
import app.log3.LogRecord2;
import app.payment.HandlerProvider;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.payment.ProcessingStatus;
import app.ui.helpers.AppUtils;
import base.ClientLifecycle;
import base.LazyMode;
import util.pair.Pair;
import collect.MathUtil;
import logging.AttributeProvider;
import executor.Executor2;
import support.types.ObjectUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class JobRequest extends AbstractRequest implements HandlerProvider, AttributeProvider, Disposable, Outcome {
    public final ComponentName component;
    public RequestOptions request;
    public Capabilities capabilities;
    public AbstractDispatcher manager;
    public ServerTimestamp attachment;
    public Handler handler;
    /**
     * Each method reads this into a local once, so a concurrent detach cannot change it partway
     * through a call.
     */
    public volatile JobRequest2 delegate;
    public final ServiceDescriptor requestInfo;
    // The request's descriptor under the names its readers use.
    public final ServiceDescriptor service;
    public final ServiceDescriptor descriptor;
    /** The priority the descriptor gives the request, or null. */
    public final Integer priority;
    // The request of the remote exchange that is running for this one, if any.
    public AbstractRequest2 currentRequest;
    public final RequestValidator channel;
    public final RequestValidator validator;
    public final RequestDefinition settings;
    public final CallbackStatistics waitQueue;
    public final CallbackStatistics execQueue;
    public final CallbackStatistics respQueue;
    public final DelegatingLogger logger;
    public final ConcurrentLinkedDeque pendingIds;
    public final long startMillis;
    public final ServerTimestamp origin;
    /**
     * Null while the request is live. Setting it marks the request expired, and dispose sets it
     * only if it is still null.
     */
    public volatile Long finishTime;
    public final ClientLifecycle lazyInfo;
    public final Object lock;
    public final String requestId;
    public volatile ProcessingStatus state;
    public Long requestTime;
    public Long obtainTime;
    public ServerTimestamp inputRange;
    public ServerTimestamp outputRange;
    public ServerTimestamp pendingRange;
    public Date startDate;
    public Date endDate;
    public String statusText;
    public Integer resultCode;
    public boolean flagged;
    public ResponseCallback responseCallback;
    public volatile boolean completed;

    public JobRequest(AbstractDispatcher manager, RequestOptions opts, RequestValidator channel, Handler handler, ComponentName component, ServerTimestamp origin) {
        this.requestInfo = opts.owner;
        this.channel = channel;
        this.validator = channel;
        this.service = opts.owner;
        this.descriptor = opts.owner;
        this.priority = opts.owner.priority;
        this.handler = handler;
        this.component = component;
        this.origin = origin;
        this.attachment = null;
        // Each statistics object is created under the same name that getQueueByName uses to look
        // it up.
        this.waitQueue = DbUtility.createTask(manager.client, "wait", opts.owner, true);
        this.execQueue = DbUtility.createTask(manager.client, "exec", opts.owner, true);
        this.respQueue = DbUtility.createTask(manager.client, "resp", opts.owner, true);
        manager.client.getSession();
        // These capabilities serve as the fallback when getCapabilities finds none current.
        this.capabilities = ByteList.currentCapabilities();
        this.manager = manager;
        this.lock = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new RequestSupplier(this, 0));
        this.settings = channel.config;
        this.pendingIds = new ConcurrentLinkedDeque<>();
        Long expiryTime = this.requestInfo.expiry;
        // When the descriptor has an expiry, it is used as the start time instead of now, so
        // hasElapsed and request-time-total measure from it.
        this.startMillis = expiryTime != null ? expiryTime.longValue() : System.currentTimeMillis();
        // getManager reads this.manager, so this line must come after that assignment or it would
        // throw.
        this.logger = getManager().logger;
        this.requestId = this.requestInfo.getName();
        this.request = opts;
        this.lazyInfo = new ClientLifecycle(new RequestSupplier(this, 1), null);
        this.state = ProcessingStatus.CREATED;
    }

    public final CallbackStatistics getExecQueue() {
        return this.execQueue;
    }

    /**
     * Any name other than "wait" or "exec", including null, maps to the resp statistics.
     */
    public final CallbackStatistics getQueueByName(String queueName) {
        if (ObjectUtils.equal(queueName, "wait")) {
            return this.waitQueue;
        } else if (ObjectUtils.equal(queueName, "exec")) {
            return this.execQueue;
        } else {
            return this.respQueue;
        }
    }

    /**
     * An expired request always throws. Otherwise, current capabilities from ByteList replace the
     * cached ones, and the cached value is used only when none are current. If both are null, the
     * job built from the ActionResult is thrown.
     */
    public final Capabilities getCapabilities() {
        Capabilities caps;
        if (isExpired()) {
            caps = null;
        } else {
            caps = ByteList.currentCapabilities();
            if (caps != null) {
                this.capabilities = caps;
            } else {
                caps = this.capabilities;
            }
        }
        if (caps == null) {
            throw new ActionResult(null, null, 330, Integer.valueOf(92), 0, null, "!capabilities", null, 3535).createJob(this);
        }
        return caps;
    }

    /**
     * Throws once dispose has cleared the manager.
     */
    public final AbstractDispatcher getManager() {
        AbstractDispatcher manager = this.manager;
        if (manager == null) {
            throw new ActionResult(null, null, 330, Integer.valueOf(91), 0, null, "!manager", null, 3535).createJob(this);
        }
        return manager;
    }

    public final RequestValidator getChannel() {
        return this.channel;
    }

    public final RequestOptions getOptions() {
        return getResolved();
    }

    public final RequestOptions getResolved() {
        return (RequestOptions) this.lazyInfo.getValue();
    }

    /**
     * The lifecycle owner decides how locking is done. A ReentrantLock is handed to a LockedTask,
     * while any other owner is used as a monitor around a RequestTask. Either way the result is
     * unboxed as a Boolean, so a null result would throw.
     */
    public final boolean tryProcess() {
        AbstractDispatcher manager = getManager();
        NamedHandle lifecycle = manager.lifecycle;
        Object owner = lifecycle.owner;
        ReentrantLock reentrantLock = owner instanceof ReentrantLock ? (ReentrantLock) owner : null;
        Object result;
        if (reentrantLock != null) {
            result = Executor2.execute(lifecycle, null, new LockedTask(reentrantLock, manager, this, 1));
        } else {
            synchronized (owner) {
                result = Executor2.execute(lifecycle, null, new RequestTask(manager, this, 3));
            }
        }
        return (Boolean) result;
    }

    @Override
    public final Map describe(LogContext ctx, LogRecord2 outReq) {
        Pair[] pairs = new Pair[]{new Pair("request-id", this.requestId), new Pair("request-type", this.requestInfo.version), new Pair("request-state", this.state)};
        LinkedHashMap map = new LinkedHashMap<>(MathUtil.capacityFor(3));
        MathUtil.putPairs(map, pairs);
        // Timing and statistics are added only in terminal states. For example, a startMillis of
        // 1000 and a finishTime of 1750 give a request-time-total of 750, and the total is null if
        // finishTime was never set.
        if (this.state.isTerminal()) {
            map.put("request-time", this.requestTime);
            Long finish = this.finishTime;
            map.put("request-time-total", finish != null ? Long.valueOf(finish.longValue() - this.startMillis) : null);
            map.put("request-time-obtain", this.obtainTime);
            String[] names = DbUtility.priorityNames;
            // Statistics without warnings are left out of the map.
            for (int i = 0; i < 3; i++) {
                CallbackStatistics queue = getQueueByName(names[i]);
                if (queue.warnCount > 0) {
                    map.putAll(queue.statsMap(ctx, null));
                }
            }
        }
        return map;
    }

    @Override
    public final Pair wrapResult(Object result, boolean checkInterval) {
        AbstractRequest delegate = this.delegate;
        if (delegate != null) {
            return delegate.wrapResult(result, checkInterval);
        }
        return super.wrapResult(result, checkInterval);
    }

    @Override
    public final boolean isExpired() {
        return this.finishTime != null;
    }

    @Override
    public final Handler getHandler() {
        return this.handler;
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean detailed, Integer index, Integer extra, String text) {
        // Sinks are compared after normalizing. Kinds that match none of the known sinks fall back
        // to CashboxUtils.resolve with all the arguments.
        OutcomeSink kind = CashboxUtils.normalize(sink);
        if (ObjectUtils.equal(kind, DbUtility.describeSink)) {
            return ByteList.describe(this, detailed);
        }
        if (ObjectUtils.equal(kind, DbUtility.summarySink)) {
            return ByteList.summarize(this);
        }
        if (ObjectUtils.equal(kind, DbUtility.textSink)) {
            FormatBuilder reader = new JsonWriter(sink, 2, 1);
            ByteList.fillReader(reader, this, detailed);
            return (String) reader.build();
        }
        if (ObjectUtils.equal(kind, DbUtility.indexedTextSink)) {
            FormatBuilder reader = new CsvWriter(sink, index, 12);
            ByteList.fillReader(reader, this, detailed);
            return (String) reader.build();
        }
        if (ObjectUtils.equal(kind, DbUtility.bundleSink)) {
            FormatBuilder reader = new JsonWriter(sink, 2, 0);
            ByteList.fillReader(reader, this, detailed);
            return (PersistableBundle) reader.build();
        }
        return CashboxUtils.resolve(sink, this, detailed, index, extra, text);
    }

    @Override
    public final Interval getRange() {
        // A non-null range from the delegate takes precedence; a null one falls back to the
        // descriptor's delivery range.
        JobRequest2 delegate = this.delegate;
        if (delegate != null) {
            Interval interval = delegate.getRange();
            if (interval != null) {
                return interval;
            }
        }
        return this.requestInfo.delivery;
    }

    @Override
    public final void dispose() {
        // The first finish time is kept if dispose runs again, so the total time is not extended.
        if (this.finishTime == null) {
            this.finishTime = System.currentTimeMillis();
        }
        this.manager = null;
        this.request = null;
        this.capabilities = null;
        this.handler = null;
        // Passing this releases the delegate even when it is pinned.
        detach(this);
        String[] names = DbUtility.priorityNames;
        // The queues stay reachable for describe after disposal and are only marked inactive.
        for (int i = 0; i < 3; i++) {
            getQueueByName(names[i]).active = true;
        }
    }

    @Override
    public final ServiceDescriptor getRequestInfo() {
        return this.requestInfo;
    }

    @Override
    public final Long getTimeout() {
        // With no timeout, the read-only list built by AbstractRequest receives null.
        return null;
    }

    @Override
    public final String toString() {
        return ByteList.describe(this, false);
    }

    // Drops the delegate link; when this request itself is detached, the delegate is released as well.
    public final void detach(AbstractRequest source) {
        JobRequest2 delegate = this.delegate;
        // A detach from any other source keeps a pinned delegate linked. Only a self-detach clears
        // the link unconditionally.
        if (delegate == null || !delegate.pinned) {
            this.delegate = null;
        }
        if (ObjectUtils.equal(source, this)) {
            this.delegate = null;
            if (delegate != null) {
                // The delegate is marked detached and unlinked from its own owner and target
                // before release is called.
                delegate.detached = true;
                JobRequest owner = delegate.owner;
                if (owner != null) {
                    owner.detach(delegate);
                }
                delegate.owner = null;
                delegate.target = null;
                delegate.release();
            }
        }
    }

    /** True when the request ended in FAILED. */
    public final boolean isFailed() {
        return this.state == ProcessingStatus.FAILED;
    }

    /** True once the request was finished or disposed. */
    public final boolean isDone() {
        return this.completed || isExpired();
    }

    /**
     * Marks the request completed, and disposes it when dispose is set. True only for the call
     * that completed it.
     */
    public final boolean finish(boolean dispose) {
        // Only the first call returns true, but later calls still dispose when asked.
        boolean first = !this.completed;
        this.completed = true;
        if (dispose) {
            dispose();
        }
        return first;
    }

    public final boolean hasElapsed(long duration, TimeUnit units) {
        // Example: if startMillis was 10,500 ms ago, converting to SECONDS truncates to 10. So
        // hasElapsed(10, SECONDS) is true and hasElapsed(11, SECONDS) is false.
        return units.convert(System.currentTimeMillis() - this.startMillis, TimeUnit.MILLISECONDS) >= duration;
    }

    public final ConcurrentLinkedDeque getPendingIds() {
        return this.pendingIds;
    }

    public final boolean canReport(boolean status) {
        // Reporting requires manual settings and no attachment. A live request can then always
        // report, while a terminal one reports only when status is true.
        if (this.settings.manual && !hasAttachment()) {
            return status || !this.state.isTerminal();
        } else {
            return false;
        }
    }
}
