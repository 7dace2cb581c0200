/*
 * A thunk with two kinds over one JobRequest. Kind 0 returns the request's start time as a Date.
 * Any other kind takes the request's pending options once, and if the request is not expired and
 * has a ResponseHandler component, passes them on through the manager's handler. When
 * dispatchOrRun returns a handler, a kind 1 DispatchTask is submitted to it and this thread waits
 * on a Condition the task signals. The request is then marked completed and the options are
 * returned.
 */
package app.dispatch;

import android.os.Handler;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import logging.LogRecord2;
import app.payment.ResponseHandler;
import support.functions.Thunk;
import support.types.BaseTask;
import support.types.ObjectUtils;

public final class RequestSupplier extends BaseTask implements Thunk {
    public final int kind;
    public final JobRequest request;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return new Date(this.request.startMillis);
            }
            default: {
                JobRequest one = this.request;
                RequestOptions reqAndTokens = one.request;
                if (reqAndTokens == null) {
                    // Missing options throw an ActionResult, converted through createJob for this
                    // request, with message "!request".
                    throw new ActionResult(null, null, 330, 90, 0, null, "!request", null, 3535).createJob(this.request);
                }
                // Clearing the field means a second call takes the missing-options branch.
                one.request = null;
                if (!one.isExpired()) {
                    AbstractDispatcher man = this.request.getManager();
                    JobRequest one2 = this.request;
                    ResponseHandler responseHandler = (ResponseHandler) man.client.findComponent(one2, ResponseHandler.class);
                    if (responseHandler != null) {
                        // Code 310 is used both for this dispatch and for the task submitted
                        // below.
                        Handler reqHandler = DispatchContext.dispatchOrRun(man.getHandler(one2), 310, one2, new TaskRunnable(man, responseHandler, one2, reqAndTokens, 4));
                        if (reqHandler != null) {
                            // A fresh lock and condition per call. DispatchTask kind 1 signals it
                            // in finally after dispatchRequest.
                            ReentrantLock lock = new ReentrantLock();
                            Condition condition = lock.newCondition();
                            DispatchContext.submitTask(reqHandler, 310, one2, 0, new DispatchTask(man, responseHandler, one2, reqAndTokens, condition), 4);
                            Boolean wait2 = null;
                            long start = System.currentTimeMillis();
                            int counter = 1;
                            String warning = null;
                            // Waits at most four rounds of one second each
                            while (counter < 5) {
                                lock.lock();
                                try {
                                    Boolean awaited;
                                    wait2 = awaited = Boolean.valueOf(condition.await(1L, TimeUnit.SECONDS));
                                }
                                catch (InterruptedException ignore) {
                                    wait2 = null;
                                }
                                finally {
                                    lock.unlock();
                                }
                                // A timed-out await, which returns false, ends the loop with no
                                // warning. A true result sets a warning and loops again unless the
                                // request state is terminal. An interrupt sets a warning and
                                // stops. Four true results leave counter at 5 with the "not
                                // available" warning.
                                if (!ObjectUtils.areEqual(wait2, Boolean.FALSE)) {
                                    if (wait2 == null) {
                                        warning = "Interrupted while waiting for request options after %dms: %s -> %s";
                                        break;
                                    }
                                    if (one2.state.isTerminal()) {
                                        warning = "Request completed concurrently while waiting for request options after %dms: %s -> %s";
                                        break;
                                    }
                                    warning = "Request options not available after %dms: %s -> %s";
                                    ++counter;
                                    continue;
                                }
                                break;
                            }
                            // Any warning is logged at level 5 with the elapsed milliseconds, the
                            // request and the options.
                            boolean loggable = warning != null;
                            if (man.logger != null && loggable && man.logger.delegate.isEnabled(5)) {
                                Object[] args = new Object[]{System.currentTimeMillis() - start, one2, reqAndTokens};
                                LogRecord2 record = man.logger.delegate.createRecord(warning, args);
                                if (record != null) {
                                    man.logger.endSpan(man.logger.delegate.getTag(), 5, record);
                                } else if (record != null) {
                                    man.logger.logObject(5, record, man.logger.delegate.getTag());
                                }
                            }
                        }
                    }
                }
                // Reached on every non-throwing path, including expired requests and those without
                // a handler.
                this.request.completed = true;
                return reqAndTokens;
            }
        }
    }

    public RequestSupplier(JobRequest request, int kind) {
        this.kind = kind;
        this.request = request;
    }
}
