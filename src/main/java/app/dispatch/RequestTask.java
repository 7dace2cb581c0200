/*
 * Runs one of four dispatcher steps for one request, chosen by kind. Kind 0 delivers a null
 * result. Kind 1 admits the request into the cache's pending map unless the map already holds 16
 * or more. Kind 2 dispatches with a false flag. The default kind tries to start the request
 * through the configured connector and, when that fails, caches it as NOT_PROCESSED. The default
 * kind posts follow-up work back to the dispatcher's handler, including a kind 0 RequestTask when
 * the connection is not started.
 */
package app.dispatch;

import app.connection.ClientConnector;
import app.connection.Config;
import app.connection.ConnectionHandler;
import app.connection.ReplyCallback;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.Location;
import app.payment.ProcessingStatus;
import app.ui.helpers.AppUtils;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task wrapper that performs a request dispatch step inside the dispatcher worker context.
 */
public final class RequestTask extends kb.d_2 implements jb.a_2 {
    public final int kind;
    public final AbstractDispatcher dispatcher;
    public final JobRequest request;

    public RequestTask(AbstractDispatcher dispatcher, JobRequest request, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.request = request;
    }

    @Override
    public final Object c() {
        switch (this.kind) {
            case 0: {
                AbstractDispatcher dispatcher = this.dispatcher;
                JobRequest req = this.request;
                dispatcher.deliverResult(null, req, null);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                AbstractDispatcher dispatcher = this.dispatcher;
                SubsumptionCache requestStore = dispatcher.cache;
                PaymentClient context = dispatcher.client;
                LinkedHashMap pending = (LinkedHashMap) requestStore.matrix.entries;
                int level;
                // The size is read before insertion, so it counts only earlier pending requests;
                // it also sets the log level.
                int size = pending.size();
                // 16 or more selects level 6 and rejects the request. From the coerceIn threshold
                // up to 15 selects 5. Otherwise more than one selects 4, and 0 or 1 selects
                // Integer.MIN_VALUE.
                if (size >= 16) {
                    level = 6;
                } else {
                    if (size >= AppUtils.coerceIn(3, 2, 10)) {
                        level = 5;
                    } else if (size > 1) {
                        level = 4;
                    } else {
                        context.getLogger().getLevel();
                        level = Integer.MIN_VALUE;
                    }
                }
                JobRequest req = this.request;
                ActionResult result;
                if (level == 6) {
                    // Outbound queue limiter
                    result = new ActionResult(null, null, 250, Integer.valueOf(330), 200, Location.LOCAL, "too many pending requests", null, 3343);
                } else {
                    // Entries are keyed by request id, so a duplicate id replaces the earlier
                    // entry and keeps its original insertion position.
                    pending.put(req.requestId, req);
                    result = null;
                }
                DelegatingLogger logger = context.getLogger();
                if (logger != null) {
                    final Logger2 delegate = logger.delegate;
                    if (delegate.isEnabled(level)) {
                        LogRecord2 lr = delegate.createRecord("%d pending requests: %s -> %s", size, req, pending);
                        if (lr != null) {
                            logger.endSpan(delegate.getTag(), level, lr);
                        } else if (lr != null) {
                            logger.logObject(level, lr, delegate.getTag());
                        }
                    }
                }
                // Null means the request was admitted; a non-null result with code 250 and the
                // message "too many pending requests" means it was rejected.
                return result;
            }
            case 2: {
                AbstractDispatcher dispatcher = this.dispatcher;
                JobRequest req = this.request;
                dispatcher.dispatch(null, req, false);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                AbstractDispatcher dispatcher = this.dispatcher;
                JobRequest req = this.request;
                boolean started = false;
                // A non-null result means the request is blocked: the failure is handed to a
                // RequestAction posted to the handler, and false is returned.
                ActionResult blocked = AbstractDispatcher.dispatchWithPriority(dispatcher, req, 0, 14);
                if (blocked != null) {
                    dispatcher.postToHandler(req, 110, true, new RequestAction(dispatcher, req, blocked, 0));
                    return started;
                }

                // Only requests with no attachment and no result code are primed and checked for
                // expiry; an expired one returns false before any connection attempt.
                if (!req.hasAttachment() && req.resultCode == null) {
                    AbstractDispatcher.primeRequestOptions(dispatcher, req);
                    if (req.isExpired()) {
                        return started;
                    }
                    AbstractDispatcher.notifyFullCache(dispatcher, req);
                }

                Config cfg = dispatcher.getConfig();
                DispatchCallback dispatchOnReply = new DispatchCallback(dispatcher, req);
                AtomicBoolean executed = new AtomicBoolean(started); // single-completion guard
                ReplyCallback callback = new ReplyCallback(executed, dispatchOnReply);
                ClientConnector connector = cfg.connector;
                ConnectionHandler task = new ConnectionHandler(callback, req, cfg, 0);
                // On a successful connect, the request moves to PROCESSING and its start date is
                // set from the update time.
                if (connector.connect(1, task)) {
                    // A reporting callback is attached only when the request allows reporting.
                    DispatchCallback stats = req.canReport(false) ? new DispatchCallback(req, dispatcher) : null;
                    long time = AbstractDispatcher.updateRequest(dispatcher, req, ProcessingStatus.PROCESSING, null, stats, null, 20).time;
                    req.startDate = new Date(time);

                    DelegatingLogger delegatingLogger = dispatcher.logger;
                    if (delegatingLogger != null) {
                        Logger2 logger2 = delegatingLogger.delegate;
                        if (logger2.isEnabled(4)) {
                            LogRecord2 r4 = logger2.createRecord("Request processing: %s", req);
                            if (r4 != null) {
                                delegatingLogger.endSpan(logger2.getTag(), 4, r4);
                            } else if (r4 != null) {
                                delegatingLogger.logObject(4, r4, logger2.getTag());
                            }
                        }
                    }

                    return true;
                }
                // When connect refuses, the request is cached as NOT_PROCESSED and, if it has no
                // attachment, a kind 0 task is posted to deliver its result.
                long time = dispatcher.putRequestInCache(req, ProcessingStatus.NOT_PROCESSED, null, null).time;
                req.startDate = new Date(time);
                if (!req.hasAttachment()) {
                    dispatcher.postToHandler(req, 350, false, new RequestTask(dispatcher, req, 0));
                }
                // started is never reassigned, so the default kind returns false on every path
                // except a successful connect.
                return started;
            }
        }
    }
}
