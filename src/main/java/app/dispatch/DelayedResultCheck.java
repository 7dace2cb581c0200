/*
 * When invoked, checks whether a delayed job result may now be delivered. If the JobRequest is
 * already done, it returns true and does nothing else. If the result is explicitly not prepared
 * and not forced, it logs at level 2 and returns false. Otherwise it logs "ready" or "forced" at
 * level 4, finishes the request, and passes the request and the three stored objects to the
 * dispatcher's dispatchCallback.
 */
package app.dispatch;

import app.log2.DelegatingLogger;
import logging.LogRecord2;
import callbacks.Envelope;
import support.types.BaseTask;
import support.types.ObjectUtils;

// Handles a delayed result: logs its state and dispatches the request once it is ready or forced.
public final class DelayedResultCheck extends BaseTask
implements Envelope {

    /**
     * These three objects are passed unchanged to dispatchCallback, in this order.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final JobRequest request;
    public final AbstractDispatcher dispatcher;

    public final ForegroundTracker tracker;

    @Override
    public final Object invoke(Object result, Object forced, Object extra) {
        Boolean prepared = (Boolean) result;
        boolean terminated = ((Boolean) forced).booleanValue();
        ((Boolean) extra).booleanValue();
        DelegatingLogger logger = this.dispatcher.logger;
        // A request that is already done returns true without logging or dispatching.
        if (!this.request.isDone()) {
            // Waits only when prepared is exactly Boolean.FALSE. Example: prepared null with
            // forced false takes the dispatch path and is logged as "ready".
            if (ObjectUtils.areEqual(prepared, Boolean.FALSE) && !terminated) {
                if (logger != null) {
                    // The level check runs before format, so no message is built when level 2 is
                    // off.
                    if (logger.delegate.isLoggable(2)) {
                        LogRecord2 record =
                        logger.delegate.format(
                            "Delayed result not ready: '%s' -> %s: %s",
                            ForegroundTracker.describe(
                                prepared
                            ),
                            this.request, this.dispatcher
                        );
                        if (record != null) {
                            logger.endSpan(
                                logger.delegate.getTag(),
                                2,
                                record
                            );
                        } else if (record != null) {
                            logger.logObject(
                                2, record,
                                logger.delegate.getTag()
                            );
                        }
                    }
                }
                // FALSE tells the caller the result is still pending.
                return Boolean.FALSE;
            } else {
                if (logger != null) {
                    if (logger.delegate.isLoggable(4)) {
                        String report = "ready";
                        if (terminated) {
                            report = "forced";
                        }

                        LogRecord2 record =
                        logger.delegate.format(
                            "Delayed result %s: '%s' -> %s: %s", report,
                            ForegroundTracker.describe(prepared),
                            this.request, this.dispatcher);

                        if (record != null) {
                            logger.endSpan(
                                logger.delegate.getTag(), 4,
                                record
                            );
                        } else if (record != null) {
                            logger.logObject(
                                4,
                                record, logger.delegate.getTag()
                            );
                        }
                    }
                }

                // request.finish(false) is an argument, so it runs before dispatchCallback starts,
                // and the request is already finished when the callback sees it.
                this.dispatcher.dispatchCallback(
                    this.request, this.first,
                    this.second, this.third,
                    this.request.finish(false)
                );
                return true;
            }
        }
        return true;
    }

    public DelayedResultCheck(JobRequest request, AbstractDispatcher dispatcher, Object first, Object second, Object third, ForegroundTracker tracker) {
        this.request = request;
        this.dispatcher = dispatcher;
        this.first = first;
        this.second = second;
        this.third = third;
        this.tracker = tracker;
    }
}
